/*
 * Builds the home screen: a title bar with the selected city, a search button and a slide-in popup
 * menu, above a product list. The list has two header views, a self-advancing banner carousel with
 * category shortcuts and a filter bar, followed by product rows loaded page by page from the
 * server. onCreateView decides the festive look and posts a page-view stat. onActivityCreated then
 * calls initialize, which wires every view, and posts the push id. run() refreshes the city and
 * starts the first DownloadTask once a positive location exists. Later pages are requested when
 * scrolling stops at the bottom. The download path shares pageNo, isScroll, requestpage and lists,
 * and the carousel is driven by mHandler messages.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.dorneren.member.BookActivity;
import com.dorneren.message.MessageListActivity;
import com.dorneren.qrcode.QRCodeActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
	private View homeview;
	public TextView text_city;
	public ImageView btn_search;
	public ImageView btn_more;
	public LinearLayout btn_city;
	public LinearLayout home_title;
	/**
	 * One dot indicator per banner image; setImageBackground marks exactly one of them as focused.
	 */
	private ImageView[] tips;
	/**
	 * Drawable ids of the banner images, filled in by CategoryHeadView; its length drives every
	 * modulo step in SlideAdapter and in the page-change listener.
	 */
	private int[] imgIdArray;
	/**
	 * Two rows holding the same banner images as separate ImageView instances. SlideAdapter picks
	 * the row with (position/length)%2, so positions one full cycle apart never share a view: with
	 * 4 images, position 2 uses row 0 while position 6 uses row 1.
	 */
	private ImageView[][] mImageViews;
	private final static int MSG_CHANGE_PHOTO = 1;
	/**
	 * Delay in milliseconds between automatic carousel advances.
	 */
	private final static int PHOTO_CHANGE_TIME = 5000;
	private ViewPager viewPager;
	private LinearLayout product_category_import;
	private LinearLayout product_search_filter;
	private ListView listView;
	private LinearLayout app_nofixe,app_loading;
	/**
	 * Product list endpoint; DownloadTask sends the page number, city and coordinates to it as
	 * POST parameters.
	 */
	private String listurl = "https://app.service.example/index.php?c=product";
	/**
	 * Next page to request. It starts at 1 and only grows after a non-empty page arrives, so it
	 * stays 1 until the first success; onPostExecute uses that to attach the adapter exactly once.
	 */
	private int pageNo = 1;
	/**
	 * True until the first run() with a location starts page 1, so later run() calls do not load
	 * page 1 again.
	 */
	private Boolean isload = true;
	/**
	 * Recomputed on every onScroll as "last item is visible"; the idle-scroll handler only
	 * requests the next page while it is true. onPostExecute clears it after an empty or short
	 * page.
	 */
	boolean isScroll = false;
	/**
	 * Page numbers already requested or in flight. DownloadTask skips any page listed here, so
	 * repeated idle events for the same pageNo send one request. A page whose request throws is
	 * removed again.
	 */
	List<Integer> requestpage = new ArrayList<Integer>();
	/**
	 * Every product row loaded so far, accumulated across pages; the adapter is handed this same
	 * list.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private PopupWindow homepopup;
	private LinearLayout layout_home;
	private ProductListAdapter adapter;
	
	/**
	 * Each MSG_CHANGE_PHOTO moves the pager one page forward and schedules the next message. The
	 * single message sent by CategoryHeadView therefore keeps the carousel turning every
	 * PHOTO_CHANGE_TIME until onDestroyView removes the pending one.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANGE_PHOTO: {
				int index = viewPager.getCurrentItem();
				viewPager.setCurrentItem(index + 1);
				mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO,
						PHOTO_CHANGE_TIME);
				break;
			}
			}
			// Still hands the message to the base class so normal handleMessage dispatch happens
			// as well.
			super.dispatchMessage(msg);
		}
	};
	/**
	 * List footer shown while a page is loading; onPreExecute adds it and onPostExecute removes
	 * it.
	 */
	private LinearLayout loadingView = null;
	
	//new year
	private long newyear_start_time = 1485360000;
	/**
	 * Together with newyear_start_time this forms an inclusive window compared against
	 * Utils.getTime() in onCreateView; inside it, newyearshow is set.
	 */
	private long newyear_end_time = 1486137600;
	private LinearLayout btn_node_call;
	private LinearLayout btn_node_gym;
	private LinearLayout btn_node_street;
	private LinearLayout btn_node_dog;
	private LinearLayout btn_node_bars;
	private LinearLayout btn_node_errands;
	private LinearLayout btn_node_sports;
	private LinearLayout btn_node_all;
	/**
	 * Decided in onCreateView before initialize and CategoryHeadView run, because both read it to
	 * choose backgrounds and icons.
	 */
	private Boolean newyearshow = false;
	
	/**
	 * 初始化应用
	 */
	@SuppressLint("InflateParams") 
	@Override
	public void initialize() {
		// Runs from onActivityCreated, after onCreateView returned, because every lookup below
		// goes through getView().
		super.initialize();
		app_loading = (LinearLayout) getView().findViewById(R.id.app_loading);
		// Inflated without a parent; it only enters the hierarchy when onPreExecute adds it as the
		// list footer.
		loadingView = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.data_loading, null);
		app_nofixe = (LinearLayout) this.getView().findViewById(R.id.app_nofixe);

		// The popup menu is built once here and shown each time btn_more is tapped.
		View popuphomeview = getActivity().getLayoutInflater().inflate(R.layout.popup_home, null);
		homepopup = new PopupWindow(getActivity());
		
		layout_home = (LinearLayout) popuphomeview.findViewById(R.id.layout_homepopup);		
		// popupwindow占满屏幕宽度，高度自适应
		homepopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		homepopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 全透明背景
		homepopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focusable and outside-touchable with the transparent background set above, so a touch
		// outside the popup dismisses it.
		homepopup.setFocusable(true);
		homepopup.setOutsideTouchable(true);
		homepopup.setContentView(popuphomeview);
		homepopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Tapping the popup's backdrop closes it. Every menu action below also dismisses it and
		// clears the slide-in animation that btn_more starts on layout_home.
		RelativeLayout homepopup_parent = (RelativeLayout)popuphomeview.findViewById(R.id.layout_popup_homeparent);
		homepopup_parent.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				homepopup.dismiss();	
				layout_home.clearAnimation();
			}
		});
		
		// Each of the four menu entries opens its own activity and then closes the popup.
		LinearLayout btn_home_message = (LinearLayout) popuphomeview.findViewById(R.id.btn_home_message);		
		btn_home_message.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(getActivity(), MessageListActivity.class);
				startActivity(intent);
				homepopup.dismiss();
				layout_home.clearAnimation();
			}
		});
		
		LinearLayout btn_home_qrcode = (LinearLayout) popuphomeview.findViewById(R.id.btn_home_qrcode);		
		btn_home_qrcode.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(getActivity(), QRCodeActivity.class);
				startActivity(intent);
				homepopup.dismiss();	
				layout_home.clearAnimation();
			}
		});
		
		LinearLayout btn_home_book = (LinearLayout) popuphomeview.findViewById(R.id.btn_home_book);		
		btn_home_book.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(getActivity(), BookActivity.class);
				startActivity(intent);
				homepopup.dismiss();
				layout_home.clearAnimation();
			}
		});
		
		LinearLayout btn_home_help = (LinearLayout) popuphomeview.findViewById(R.id.btn_home_help);
		btn_home_help.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(getActivity(), NetworkActivity.class);
				startActivity(intent);
				homepopup.dismiss();	
				layout_home.clearAnimation();
			}
		});
		
		home_title = (LinearLayout)getView().findViewById(R.id.home_title);
		
		// The title bar uses the festive drawable inside the window and the plain head_title
		// colour otherwise.
		if(newyearshow){
			home_title.setBackground(getResources().getDrawable(R.drawable.top_bg));
		}else{
			home_title.setBackgroundColor(getResources().getColor(R.color.head_title));
		}
		text_city = (TextView)getView().findViewById(R.id.text_city);		
		btn_city = (LinearLayout)getView().findViewById(R.id.btn_city);
		btn_city.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(getActivity().getApplicationContext(), CitySelecterActivity.class);
				startActivity(intent);
			}
		});
		
		btn_search = (ImageView)getView().findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(getActivity().getApplicationContext(), ProductSearchActivity.class);
				startActivity(intent);
			}
		});
		
		btn_more = (ImageView) getView().findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Starts the slide-in animation on the menu content, then shows the popup anchored
				// to the top of the fragment's root view.
				layout_home.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim. activity_translate_in));
				homepopup.showAtLocation(homeview, Gravity.TOP, 0, 0);
			}
		});
		
		// Looked up before the headers are added, so this finds the bar in the fragment layout,
		// not the one FilterHeadView inflates with the same id. This copy acts as the pinned bar
		// shown once the carousel header scrolls away.
		product_search_filter = (LinearLayout) getView().findViewById(R.id.product_search_filter);
		listView = (ListView) getView().findViewById(R.id.list_product);
		// Header order fixes list positions: the carousel header is position 0 and the filter
		// header position 1, so product rows start at position 2.
		listView.addHeaderView(new CategoryHeadView(getActivity().getApplication()));
		listView.addHeaderView(new FilterHeadView(getActivity().getApplication()));
		// The adapter is created now but only attached to the list in onPostExecute when page 1
		// arrives.
		adapter = new ProductListAdapter(getActivity().getApplication());
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				      
	           switch (scrollState) {
	            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	           	    // A stop with the last item visible requests pageNo. If that page is already
	           	    // in requestpage, DownloadTask returns an empty list without a request.
	           	    if(isScroll && scrollState == SCROLL_STATE_IDLE) {
	           	    	new DownloadTask().execute(listurl, Integer.toString(pageNo));
	                }
	                break;
	            }
			}
	 
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {		
				// The counts include headers and the footer. For example, firstVisibleItem 5 plus
				// 6 visible items equals a total of 11, so the bottom is reached.
				isScroll = (firstVisibleItem + visibleItemCount == totalItemCount);
				
		        // Once the carousel header (position 0) has scrolled off the top, the pinned
		        // filter bar appears. Otherwise it is hidden and pulled up by its own height
		        // through negative top padding.
		        if(firstVisibleItem >= 1){
		        	product_search_filter.setVisibility(View.VISIBLE);	
		        	product_search_filter.setPadding(0, 0, 0, 0);
		        }else {
		        	product_search_filter.setVisibility(View.GONE);
		        	product_search_filter.setPadding(0, -product_search_filter.getHeight(), 0, 0);
		        }
		        
		        product_search_filter.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();	
						intent.setClass(getActivity().getApplicationContext(), ProductSearchActivity.class);
						startActivity(intent);
					}
				});
			}
	    });   
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		homeview = inflater.inflate(R.layout.fragment_home, container, false);
		
		// Must run before initialize and the header views are built, since both read newyearshow.
		long nowtime = Utils.getTime();
		if(nowtime >= newyear_start_time && nowtime <= newyear_end_time){
			newyearshow = true;
		}
		
		// This user entity is read by both stat threads and by every DownloadTask for the base
		// request parameters.
		userentity = Utils.getAppUser(getActivity().getApplication());
		// Posts a page-view record off the main thread; any failure is only printed and the screen
		// does not depend on it.
		new Thread(){
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);	
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "HomeFragment");
					queryDic.put("querystring", "");	
					HttpUtils.post("https://app.service.example/index.php?c=stat&a=page", queryDic);				
				}catch(Exception e){
					e.printStackTrace();
				}
			};
		}.start();	
		return homeview;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initialize needs both getView() and getActivity(), which are available by this point.
		initialize();
		
		// Sends the push id with the base parameters on a background thread; errors are printed
		// and ignored.
		new Thread(){
			public void run() {
				 try{
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("jpushid", Utils.getJPushId(getActivity().getApplication()));
					HttpUtils.post("https://app.service.example/index.php?c=member&a=jpushid", queryDic);					
				}catch(Exception e){
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	@Override
	public void onDestroyView() {
		//视图销毁时停止轮播，视图重建时 CategoryHeadView 会重新开始
		mHandler.removeMessages(MSG_CHANGE_PHOTO);
		super.onDestroyView();
	}
	
	@Override
	public void run() {
		// Updates the city label first, then chooses between the product list and the no-location
		// panel.
		super.run();	
		if(Utils.isEmpty(selectcity)){
			text_city.setText(R.string.base_unknown);
		}else{
			text_city.setText(selectcity);
		}
		LogUtils.d("home",	selectcity);
		// Both coordinates must be strictly positive. For example, geoLat 0 takes the else branch.
		// Only the first call that has a location starts page 1, because isload is cleared right
		// after.
		if(geoLat>0 && geoLng>0){
			if(isload){
				//先前没定位到时换成了“无法定位”，第一次定位到后列表再显示出来
				listView.setVisibility(View.VISIBLE);
				app_nofixe.setVisibility(View.GONE);
				new DownloadTask().execute(listurl, Integer.toString(pageNo));
				isload = false;
			}
		}else{
			// With no usable location, the loading view and the list are hidden, the no-location
			// panel is shown and the city reads as unknown.
			app_loading.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			app_nofixe.setVisibility(View.VISIBLE);
			text_city.setText(R.string.base_unknown);
		}
	}
	
	/**
	 * 异步下载商品列表数据
	 * 
	 */
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {	
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {			
			// params[0] is the URL and params[1] the page number as a string. An empty list comes
			// back when the page was already requested, when the request throws, or when the
			// response has no first element.
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			String page = params[1];	
			Integer intpage = Integer.parseInt(page);
						
			if(!requestpage.contains(intpage)){				
				requestpage.add(intpage);
				try {		
					// The request carries the base parameters plus city, geoLat as xnum, geoLng as
					// ynum and the page.
					Map<String, String> queryDic = Utils.getBaseParams(userentity);	
					queryDic.put("city", selectcity);	
					queryDic.put("xnum", String.valueOf(geoLat));	
					queryDic.put("ynum", String.valueOf(geoLng));
					queryDic.put("page", page);			
					JSONObject json = HttpUtils.post(url, queryDic);
					JSONArray productlist = json.getJSONArray("list");			
					// JSONArray.isNull also returns true for an index that does not exist, so an
					// empty "list" array skips the loop and yields an empty result.
					if (!productlist.isNull(0)) {
						for (int i=0; i < productlist.length(); i++) {
							JSONObject jsonObject = productlist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							@SuppressWarnings("unchecked")
							Iterator<String> iterator = jsonObject.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								Object value = jsonObject.get(key);
								map.put(key, value);
							}
							list.add(map);
						}			
						return list;
					} 
				} catch (Exception e) {
					e.printStackTrace();
					//没取到的页下次还能再请求
					requestpage.remove(intpage);
				}
			}
			// This empty list reaches onPostExecute, which treats it as "no more data".
			return list;
		}
		
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			
			// A non-empty page is appended to lists, and the adapter is attached only for page 1.
			// For example, a first page of 10 rows moves pageNo to 2, while a page of 7 rows also
			// clears isScroll because fewer than 10 came back.
			if(result.size()>0){
				lists.addAll(result);
				adapter.setData(lists);
				if(pageNo == 1){
					listView.setAdapter(adapter);
				}
	            if(result.size()<10){
	            	isScroll = false;
	            }
				adapter.notifyDataSetChanged();
				pageNo++;
			}else{
				isScroll = false;
			}
			
			// The footer goes away whether the page had rows or not, and the first-load indicator
			// is hidden too.
			if(listView.getFooterViewsCount() != 0){
				listView.removeFooterView(loadingView);
			}
			
			app_loading.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Adds the footer only if none is present, then selects position lists.size(), near
			// the end of the loaded rows, so the loading footer comes into view.
			if(listView.getFooterViewsCount() == 0){
				listView.addFooterView(loadingView,null,false);
				listView.setSelection(lists.size());
			}		
		}
	}
	
    /**
     * First list header. It inflates the carousel and category shortcuts and assigns the
     * fragment's viewPager, imgIdArray, tips and mImageViews, which SlideAdapter and
     * setImageBackground then read. It also sends the first carousel message.
     */
    private class CategoryHeadView extends RelativeLayout {
        private Context mContext;

		public CategoryHeadView(Context context) {
            super(context);
            this.mContext = context;
            inflate(context, R.layout.header_home, this);
            product_category_import = (LinearLayout) findViewById(R.id.product_category_import);
            ViewGroup group = (ViewGroup)findViewById(R.id.viewGroup);  
            viewPager = (ViewPager) findViewById(R.id.viewPager);   
            RelativeLayout layout_slide = (RelativeLayout) findViewById(R.id.layout_slide);
            LinearLayout layout_node = (LinearLayout) findViewById(R.id.layout_node);
            ImageView img_node_call = (ImageView) findViewById(R.id.img_node_call);
            ImageView img_node_gym = (ImageView) findViewById(R.id.img_node_gym);
            ImageView img_node_street = (ImageView) findViewById(R.id.img_node_street);
            ImageView img_node_dog = (ImageView) findViewById(R.id.img_node_dog);
            ImageView img_node_bars = (ImageView) findViewById(R.id.img_node_bars);
            ImageView img_node_errands = (ImageView) findViewById(R.id.img_node_errands);
            ImageView img_node_sports = (ImageView) findViewById(R.id.img_node_sports);
            ImageView img_node_all = (ImageView) findViewById(R.id.img_node_all);
            
            // Four banner images; the dot and view arrays below take their size from this array.
            imgIdArray = new int[]{R.drawable.slide_banner4, R.drawable.slide_banner3, R.drawable.slide_banner2, R.drawable.slide_banner1};  
            tips = new ImageView[imgIdArray.length];
            if(imgIdArray.length <= 1){
            	group.setVisibility(View.GONE);
            }
            for(int i=0; i<tips.length; i++){  
                ImageView imageView = new ImageView(getActivity().getApplication());  
                // Each dot is 20×20 px with 10 px side margins, and only the first starts focused,
                // matching the start page chosen below.
                LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(20, 20);
                imageLayout.setMargins(10, 0, 10, 0);
                imageView.setLayoutParams(imageLayout);
                imageView.setAdjustViewBounds(true);
                
                tips[i] = imageView;  
                if(i == 0) {  
                    tips[i].setBackgroundResource(R.drawable.slide_point_focused);  
                }else {  
                    tips[i].setBackgroundResource(R.drawable.slide_point);  
                 }    
                group.addView(imageView);  
            }   
            mImageViews = new ImageView[2][];
            mImageViews[0] = new ImageView[imgIdArray.length];
            mImageViews[1] = new ImageView[imgIdArray.length];
            for(int i=0;i<mImageViews.length;i++){
            	for(int j=0;j<mImageViews[i].length;j++){
            	    ImageView slideImage = new ImageView(getActivity().getApplication());
            	    slideImage.setBackgroundResource(imgIdArray[j]);
            	    // Only the first banner image in each row is clickable; it opens
            	    // AdvertRedPacketActivity.
            	    if(j == 0){
            	    	slideImage.setOnClickListener(new OnClickListener() {					
    						@Override
    						public void onClick(View v) {
    							Intent intent = new Intent();	
    							intent.setClass(getActivity().getApplicationContext(), AdvertRedPacketActivity.class);
    							startActivity(intent);
    						}
    					});
            	    }
            	    mImageViews[i][j]=slideImage;
            	}
            }   
    		viewPager.setAdapter(new SlideAdapter());
    		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    			@Override
    			public void onPageScrollStateChanged(int arg0) {

    			}

    			@Override
    			public void onPageScrolled(int arg0, float arg1, int arg2) {

    			}

    			@Override
    			public void onPageSelected(int arg0) {
    				// Maps the endless pager position back to a dot. For example, position 201
    				// with 4 images gives 201 % 4 = 1, the second dot.
    				setImageBackground(arg0%imgIdArray.length);
    			}
    		});
    		
    		viewPager.setOnTouchListener(new OnTouchListener() {
    			
    			@Override
    			public boolean onTouch(View arg0, MotionEvent arg1) {
    				// Consumes every touch when there are zero or one images, so the pager cannot
    				// be swiped.
    				if(imgIdArray.length == 0 || imgIdArray.length == 1) {
    					return true;
    				}
    				return false;
    			}
    		});
    		
    		// Starts deep into the endless range so the user can also swipe backwards. With 4
    		// images this is page 200, and 200 % 4 = 0 lines up with the first image and focused
    		// dot.
    		viewPager.setCurrentItem(imgIdArray.length*50);
    		// First message of the mHandler loop; each later one is scheduled by the handler
    		// itself.
    		mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, PHOTO_CHANGE_TIME);
    		
    	    // The "all" shortcut opens CategoryActivity. Each shortcut below opens
    	    // ProductListActivity with a fixed nodeid string in its extras.
    	    btn_node_all = (LinearLayout) findViewById(R.id.btn_node_all);
    		btn_node_all.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();	
					intent.setClass(getActivity().getApplicationContext(), CategoryActivity.class);
					startActivity(intent);				
				}
			});
    		
    		btn_node_call = (LinearLayout) findViewById(R.id.btn_node_call);
    		btn_node_call.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();	
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "9");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);	
				}
			});
    		
    		btn_node_gym = (LinearLayout) findViewById(R.id.btn_node_gym);
    		btn_node_gym.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();	
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "23");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);	
				}
			});
    		
    		btn_node_street = (LinearLayout) findViewById(R.id.btn_node_street);
    		btn_node_street.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();	
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "15");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);	
				}
			});
    		
    		btn_node_dog = (LinearLayout) findViewById(R.id.btn_node_dog);
    		btn_node_dog.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();	
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "28");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);	
				}
			});
    		
    		btn_node_bars = (LinearLayout) findViewById(R.id.btn_node_bars);
    		btn_node_bars.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();	
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "17");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);	
				}
			});
    		
    		btn_node_errands = (LinearLayout) findViewById(R.id.btn_node_errands);
    		btn_node_errands.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();	
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "20");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);	
				}
			});
    		
    		btn_node_sports = (LinearLayout) findViewById(R.id.btn_node_sports);
    		btn_node_sports.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();	
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "30");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);	
				}
			});
    		
    		// In the festive window the carousel and dots are hidden, and the header and shortcut
    		// icons switch to festive drawables. Otherwise the plain look is restored explicitly.
    		if(newyearshow){
    			group.setVisibility(View.GONE);
    			viewPager.setVisibility(View.GONE);
    			layout_slide.setBackground(this.getResources().getDrawable(R.drawable.newyear_banner));
    			layout_node.setBackground(this.getResources().getDrawable(R.drawable.node_bg));
    			img_node_call.setImageDrawable(this.getResources().getDrawable(R.drawable.newyear_icon_homenode_1));
    			img_node_gym.setImageDrawable(this.getResources().getDrawable(R.drawable.newyear_icon_homenode_2));
    			img_node_street.setImageDrawable(this.getResources().getDrawable(R.drawable.newyear_icon_homenode_3));
    			img_node_dog.setImageDrawable(this.getResources().getDrawable(R.drawable.newyear_icon_homenode_4));
    			img_node_bars.setImageDrawable(this.getResources().getDrawable(R.drawable.newyear_icon_homenode_5));
    			img_node_errands.setImageDrawable(this.getResources().getDrawable(R.drawable.newyear_icon_homenode_6));
    			img_node_sports.setImageDrawable(this.getResources().getDrawable(R.drawable.newyear_icon_homenode_7));
    			img_node_all.setImageDrawable(this.getResources().getDrawable(R.drawable.newyear_icon_homenode_8));
    		}else{
    			group.setVisibility(View.VISIBLE);
    			viewPager.setVisibility(View.VISIBLE);
    			layout_slide.setBackground(null);
    			layout_node.setBackgroundColor(this.getResources().getColor(R.color.white));
    			img_node_call.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_homenode_1));
    			img_node_gym.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_homenode_2));
    			img_node_street.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_homenode_3));
    			img_node_dog.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_homenode_4));
    			img_node_bars.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_homenode_5));
    			img_node_errands.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_homenode_6));
    			img_node_sports.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_homenode_7));
    			img_node_all.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_homenode_8));	
    		}
        }
    }
    
    /**
     * Second list header, a filter bar that opens product search just like the pinned bar in the
     * fragment layout.
     */
    private class FilterHeadView extends RelativeLayout {
        private Context mContext;
        LinearLayout search_filter;

        public FilterHeadView(Context context) {
            super(context);
            this.mContext = context;
            inflate(context, R.layout.header_filter, this);
            search_filter = (LinearLayout) findViewById(R.id.product_search_filter);
            search_filter.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();	
					intent.setClass(getActivity().getApplicationContext(), ProductSearchActivity.class);
					startActivity(intent);
				}
			});
        }
    }
    
    
	/**
	 * Focuses only the dot at the given index. An index outside 0..tips.length-1 leaves every dot
	 * unfocused.
	 */
	private void setImageBackground(int selectItemsIndex){  
        for(int i=0; i<tips.length; i++){  
            if(i == selectItemsIndex){  
                tips[i].setBackgroundResource(R.drawable.slide_point_focused);  
            }else {  
                tips[i].setBackgroundResource(R.drawable.slide_point);  
            }  
        }  
    }
      
    /**
     * Reports Integer.MAX_VALUE pages so the carousel never runs out. Each position maps to image
     * position % length, drawn from row (position / length) % 2 of mImageViews.
     */
    public class SlideAdapter extends PagerAdapter{   
        @Override  
        public int getCount() {  
            return Integer.MAX_VALUE;  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
              
            // Pages are the ImageViews themselves, so identity comparison identifies them.
            return view==object;  
        }  
          
        @Override  
        public void destroyItem(View container, int position, Object object) {  
            if(imgIdArray.length == 1) {  
                ((ViewPager)container).removeView(mImageViews[(position/imgIdArray.length)%2][0]);  
            }else {  
                ((ViewPager)container).removeView(mImageViews[(position/imgIdArray.length)%2][position%imgIdArray.length]);  
            }  
        }  
  
        @Override  
        public Object instantiateItem(View container, int position){  
            if(imgIdArray.length == 1) {  
                return mImageViews[(position/imgIdArray.length)%2][0];  
            }else {  
                ((ViewPager)container).addView(mImageViews[(position/imgIdArray.length)%2][position%imgIdArray.length],0);  
                return mImageViews[(position/imgIdArray.length)%2][position%imgIdArray.length];  
            }  
        }  
    }
    
    private class OnClickLishtenerImpl implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	
        }
    }
    
    /**
     * Caches the child views of one inflated row so findViewById runs once per row, not on every
     * getView.
     */
    static class ViewHolder{
    	RoundImageView product_logo;
    	ImageView user_verify_zmxy;
    	ImageView user_verify_lawyer;
    	ImageView user_verify_lawcom;
    	ImageView user_verify_company;
    	ImageView user_verify_idcard;
    	ImageView user_verify_bail;
		TextView user_age;
    	TextView product_title;
    	TextView product_money;
    	TextView product_trade;
    	TextView product_range;
    	TextView product_moneytips;
    	TextView product_nodename;
    } 
    
    /**
     * Reads rows from the list given through setData, which is the fragment's shared lists, and
     * reports 0 rows until setData has been called.
     */
    public class ProductListAdapter extends BaseAdapter{
    	List<Map<String, Object>> list;
		LayoutInflater inflater;
		
		public void setData(List<Map<String, Object>> data) {
			this.list = data;
		}
		
		public ProductListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);	
		}
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// position here is the data index; the list's header-wrapping adapter has already
			// subtracted the two headers.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vhHolder = null;
			// A row is inflated only when no recycled view is offered; recycled rows get their
			// holder back from the tag.
			if(convertView == null){
				vhHolder = new ViewHolder();
				/**获得组件**/
				convertView = inflater.inflate(R.layout.list_homeproduct, null);
				vhHolder.product_logo = (RoundImageView) convertView.findViewById(R.id.product_logo);
				vhHolder.user_verify_zmxy = (ImageView) convertView.findViewById(R.id.user_verify_zmxy);
				vhHolder.user_verify_lawyer = (ImageView) convertView.findViewById(R.id.user_verify_lawyer);
				vhHolder.user_verify_lawcom = (ImageView) convertView.findViewById(R.id.user_verify_lawcom);
				vhHolder.user_verify_company = (ImageView) convertView.findViewById(R.id.user_verify_company);				
				vhHolder.user_verify_idcard = (ImageView) convertView.findViewById(R.id.user_verify_idcard);	
				vhHolder.user_verify_bail = (ImageView) convertView.findViewById(R.id.user_verify_bail);	
				vhHolder.product_title = (TextView) convertView.findViewById(R.id.product_title);
				vhHolder.product_money = (TextView) convertView.findViewById(R.id.product_money);
				vhHolder.product_nodename = (TextView) convertView.findViewById(R.id.product_nodename);
				vhHolder.product_trade = (TextView) convertView.findViewById(R.id.product_trade);
				vhHolder.product_range = (TextView) convertView.findViewById(R.id.product_range);		
				vhHolder.product_moneytips = (TextView) convertView.findViewById(R.id.product_moneytips);
				convertView.setTag(vhHolder);
			}else{
				vhHolder = (ViewHolder) convertView.getTag();
			}
			
			/**头像**/
			String product_thumb = list.get(position).get("thumb").toString();
			// The product thumbnail falls back to the user thumbnail. The placeholder is set first
			// so a recycled row never keeps the previous image, and the tag records which URL this
			// row now expects.
			String product_userthumb = list.get(position).get("userthumb").toString();
			String productshowthumb = product_thumb;
			if(Utils.isEmpty(productshowthumb)){
				productshowthumb = product_userthumb;
			}					
			vhHolder.product_logo.setTag(productshowthumb);
			vhHolder.product_logo.setImageResource(R.drawable.member_defaultthumb);		
					
			/**异步加载头像**/
			if(!Utils.isEmpty(productshowthumb)){
				// Started only for a non-empty URL; the task checks the tag before applying the
				// image, so a row recycled in the meantime is left alone.
				AsyncImageTask task = new AsyncImageTask(vhHolder.product_logo, productshowthumb);	
				task.execute(productshowthumb);	
			}
			
			/**name**/
			vhHolder.product_title.setText(list.get(position).get("title").toString());
			/**money**/
			String unit = list.get(position).get("unit").toString();
			vhHolder.product_moneytips.setVisibility(View.VISIBLE);
			// The tip next to the price is hidden only when the unit is exactly "%".
			if(unit.equals("%")){
				vhHolder.product_moneytips.setVisibility(View.GONE);
			}
			// Shows the price large in orange, followed by " / unit" in grey, rendered from HTML.
			vhHolder.product_money.setText(Html.fromHtml("<big><font color=\"#ff5700\">" +  list.get(position).get("price") +
					"</font></big><font color=\"#c0c0c0\"> / " + list.get(position).get("unit") + "</font>"));	

			/**address**/
			String province = list.get(position).get("province").toString();
			String city = list.get(position).get("city").toString();
			String address = list.get(position).get("address").toString();
			if(!Utils.isEmpty(province)){
				address = address.replace(province, "");
			}
			if(!Utils.isEmpty(city)){
				address = address.replace(city, "");
			}
			if(!Utils.isEmpty(address)){
				address.trim();
			}
			/**nodename**/
			String nodename = list.get(position).get("nodename").toString();
			vhHolder.product_nodename.setText(nodename);

			// Verification badges depend only on whether each key is present in the row map, not
			// on its value.
			if(list.get(position).containsKey("seller_verify_zmxy")){
				vhHolder.user_verify_zmxy.setVisibility(ImageView.VISIBLE);
			}else {
				vhHolder.user_verify_zmxy.setVisibility(ImageView.GONE);
			}
			
			if(list.get(position).containsKey("seller_verify_lawyer")){
				vhHolder.user_verify_lawyer.setVisibility(ImageView.VISIBLE);
			}else {
				vhHolder.user_verify_lawyer.setVisibility(ImageView.GONE);
			}
			
			if(list.get(position).containsKey("seller_verify_lawcompany")){
				vhHolder.user_verify_lawcom.setVisibility(ImageView.VISIBLE);
			}else {
				vhHolder.user_verify_lawcom.setVisibility(ImageView.GONE);
			}
			
			if(list.get(position).containsKey("seller_verify_enterprise")){
				vhHolder.user_verify_company.setVisibility(ImageView.VISIBLE);
			}else {
				vhHolder.user_verify_company.setVisibility(ImageView.GONE);
			}
			
			if(list.get(position).containsKey("seller_verify_idcard")){
				vhHolder.user_verify_idcard.setVisibility(ImageView.VISIBLE);
			}else {
				vhHolder.user_verify_idcard.setVisibility(ImageView.GONE);
			}
			
			/**bail**/
			String bailmoney = list.get(position).get("cash_money").toString();	
			// The bail badge is hidden only for the exact string "0"; for example, "0.00" still
			// shows it.
			if(bailmoney.equals("0")){
				vhHolder.user_verify_bail.setVisibility(ImageView.GONE);
			}else {
				vhHolder.user_verify_bail.setVisibility(ImageView.VISIBLE);
			}
			
			/**trade**/
			String tradecount = list.get(position).get("tradecount").toString();
			String assessrate = list.get(position).get("assessrate").toString();
			// Trade count and rating percentage are inserted as coloured HTML spans.
			vhHolder.product_trade.setText(Html.fromHtml("成交（<font color=\"#f25a0e\">" + tradecount + "</font>） 好评（<font color=\"#f25a0e\">"+ assessrate +"%</font>）"));
					
			/**range**/
			Double xnum = Double.parseDouble(list.get(position).get("xnum").toString());
			Double ynum = Double.parseDouble(list.get(position).get("ynum").toString());

			LatLng startLatlng = new LatLng(geoLat,geoLng);
			LatLng endLatlng = new LatLng(xnum,ynum);
			
			if(startLatlng != null && endLatlng != null){
				// AMapUtils.calculateLineDistance gives metres, so dividing by 1000 yields
				// kilometres. For example, 1534 m becomes "1.53km".
				float range = AMapUtils.calculateLineDistance(startLatlng, endLatlng) / 1000; 
				vhHolder.product_range.setText(String.format("%.2f", range) + "km");
			}else{
				vhHolder.product_range.setText("0m");
			}
			
			// Each click reads the row map and opens ProductViewActivity with the product's id as
			// "infoid".
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// parent.getAdapter() is the header-wrapping adapter, so this position counts
					// the two headers, and header positions return no map.
					Map<String, Object> map = (Map<String, Object>)parent.getAdapter().getItem(position);
					LogUtils.d("list", position + "-index");
					// 点击头部视图时没有对应的数据
					if(map == null){
						return;
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("infoid", map.get("id").toString());
					intent.putExtras(bundle);
					intent.setClass(HomeFragment.this.getActivity().getApplication(), ProductViewActivity.class);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
    }
    
	/**
	 * 异步加载图片
	 * 
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView iv_header;
		private String imageUrl;

		/**
		 * Holds the target view and the URL it was started for, so onPostExecute can check whether
		 * the view still expects that image.
		 */
		public AsyncImageTask(ImageView iv_header, String url) {
			this.iv_header = iv_header;
			this.imageUrl = url;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri imageURI = null;
			try {
				// HttpUtils.getImageURI resolves the image through appfilecache. Any exception
				// leaves the result null, and then the placeholder stays.
				imageURI = HttpUtils.getImageURI(params[0], appfilecache);
			} catch (Exception e) {
				e.printStackTrace();	
			}
			return imageURI;
		}
	
		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			if (result != null) {
				// Applies the image only if the view's tag still equals this task's URL. A row
				// recycled for another product meanwhile has a different tag and is skipped.
				if (iv_header.getTag() != null && iv_header.getTag().equals(imageUrl)) {
					iv_header.setImageURI(result);
				}
			}
		}
	} 
	
}
