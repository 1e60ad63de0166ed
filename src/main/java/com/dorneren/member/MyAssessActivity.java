/*
 * Shows the ratings a member has received as a paged list, switchable between a seller view and a
 * buyer view, with a line summing up good, middle and bad counts. Each tab button resets pageNo
 * and lists, swaps listurl and starts a DownloadTask. The scroll listener requests the next page
 * when the list rests at its last row and the latest task has finished. Every task records itself
 * in task as it starts, and onPostExecute drops results from any task that is no longer the
 * latest, so a slow response for the old tab never mixes into the new one.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.CircleImageView;
import com.dorneren.app.R;
import com.dorneren.utils.AsyncCircleImageTask;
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

/**
 * 会员中心-我的评价
 */
public class MyAssessActivity extends BaseActivity{
	private LinearLayout btn_assess_seller;
	private LinearLayout btn_assess_buyer;
	private TextView text_assess_seller;
	private TextView text_assess_buyer;
	private ListView listView;
	private TextView text_assess_tips;
	/**
	 * Filled from each successful response and shown in onPostExecute; they keep their last values
	 * when a request fails, and print as "null" before any success.
	 */
	private String goodcount,middlecount,badcount;
	private ProductListAdapter adapter;
	private int pageNo=1;			//分页号
	boolean isScroll=false;
	List<Map<String, Object>> lists=new ArrayList<Map<String,Object>>();
	private String listurl="https://app.qa-service.example/index.php?c=member&a=assess_seller";
	private TextView head_title;
	/**
	 * Tracks listurl ("seller" or "buyer"), but only the page-view report reads it.
	 */
	private String order_type="seller";
	private Dialog dialog;
	private DownloadTask task;//最近开始的列表请求，只有它的结果会显示
	
	@Override 
	protected void onCreate(final Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_myassess);
		initialize();
		// The report reads order_type as the thread runs, so it normally sends "typeid=seller", as
		// no tab click can have happened yet.
		new Thread() {
			public void run() {
				try {
					Map<String,String> queryDic=Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "MyAssessActivity");
					queryDic.put("querystring", "typeid="+order_type);
					HttpUtils.post("https://app.qa-service.example/index.php?c=stat&a=page", queryDic);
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
		head_title.setText(R.string.member_assess);
		btn_assess_seller=(LinearLayout)findViewById(R.id.btn_assess_seller);
		btn_assess_buyer=(LinearLayout)findViewById(R.id.btn_assess_buyer);
		text_assess_seller=(TextView)findViewById(R.id.text_assess_seller);
		text_assess_buyer=(TextView)findViewById(R.id.text_assess_buyer);
		text_assess_tips=(TextView)findViewById(R.id.text_assess_tips);
		//卖家评价按钮事件绑定
		btn_assess_seller.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				text_assess_seller.setTextColor(getResources().getColor(R.color.head_title));
				text_assess_buyer.setTextColor(getResources().getColor(R.color.product_select_title));
				order_type="seller";
				listurl="https://app.qa-service.example/index.php?c=member&a=assess_seller";
				// pageNo=1 makes the first response reattach the adapter, and clearing lists and
				// notifying at once removes the old tab's rows. The new task then replaces task,
				// so any older request still running has its result discarded.
				pageNo=1;
				lists.clear();
				adapter.setData(lists);
				adapter.notifyDataSetChanged(); 
				new DownloadTask().execute(listurl,Integer.toString(pageNo));
			}
		});
		//买家评价按钮事件绑定
		btn_assess_buyer.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				text_assess_seller.setTextColor(getResources().getColor(R.color.product_select_title));
				text_assess_buyer.setTextColor(getResources().getColor(R.color.head_title));
				order_type="buyer";
				listurl="https://app.qa-service.example/index.php?c=member&a=assess_buyer";
				pageNo=1;
				lists.clear();
				adapter.setData(lists);
				adapter.notifyDataSetChanged(); 
				new DownloadTask().execute(listurl,Integer.toString(pageNo));
			}
		});
		
		// Attached right away with an empty list so tab switches have a list to notify before any
		// page arrives.
		adapter=new ProductListAdapter(getApplication());
		listView = (ListView)findViewById(R.id.list_assess);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//上一页还在加载时不再重复请求
				if(task!=null&&task.getStatus()!=AsyncTask.Status.FINISHED) {
					return;
				}
				if(isScroll&&scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					new DownloadTask().execute(listurl,Integer.toString(pageNo));
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first 8, visible 6, total 14 gives 8+6==14, true, so the next idle
				// event loads a page.
				isScroll = firstVisibleItem+visibleItemCount==totalItemCount;
				System.out.println("---count---->"+totalItemCount+",firstVisibleItem-->"+firstVisibleItem+",visibleItemCount-->"+visibleItemCount);
			}
		});
		
		// The page number is passed as a string when the task starts, so the request uses the
		// value current at that moment, e.g. "1".
		new DownloadTask().execute(listurl,Integer.toString(pageNo));
	} 
	
    /**
     * 评价列表下载任务
     */
    class DownloadTask extends AsyncTask<String,Void,List<Map<String,Object>>> {
        @Override
        protected List<Map<String,Object>> doInBackground(String... params) {
        	List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
        	String url=params[0];
        	String page=params[1];
        	LogUtils.d("product", url);
        	LogUtils.d("product", "page="+page);
        	try {
        		Map<String,String> queryDic=Utils.getBaseParams(userentity);
            	queryDic.put("page", page);
        		JSONObject result=HttpUtils.post(url, queryDic);
        		// Only a "success" response fills the counts and rows; any other type, or a
        		// missing key that throws, returns an empty list, which onPostExecute treats as
        		// the end of data.
        		if(result.getString("type").equals("success")){
        			goodcount=result.getString("goodcount");
        			middlecount=result.getString("middlecount");
        			badcount=result.getString("badcount");
        			JSONArray productlist=result.getJSONArray("list");
        			// isNull(0) is true for an empty array or a JSON null first element, leaving
        			// the page empty.
        			if(!productlist.isNull(0)){
        				for(int i=0 ; i< productlist.length(); i++){		
        					JSONObject jsonObject = productlist.getJSONObject(i);  
        				    Map<String,Object> map = new HashMap<String,Object>();
        				    Iterator<String> iterator= jsonObject.keys();  
        				     String key=null;  
        				    Object value=null;  
        				    //遍历json，取出对应的健和值，存入map中
        				    while(iterator.hasNext()){  
        				    	key=iterator.next();  
        				     	value=jsonObject.get(key);  
        				     	map.put(key, value); 
        				    }  
        				    list.add(map);
        				}
        			}
        		}		
			} catch (Exception e) {
				// Rows parsed before the failure are still returned.
				e.printStackTrace();
			}           
            return list; 
        }
 
        @Override
        protected void onPostExecute(List<Map<String,Object>> result) {
        	super.onPostExecute(result);
        	//换了评价类型后，旧请求的结果不再加入列表
        	if(task!=this){
        		return;
        	}
        	if(result.size()>0){
        		lists.addAll(result);
        		adapter.setData(lists);
        		// Setting the adapter again on page 1 resets the list view. The short-page check,
        		// fewer than 8 rows, applies only to the first page; later pages stop paging only
        		// when empty.
        		if(pageNo==1){
        			listView.setAdapter(adapter);
        			if(result.size()<8){
            			isScroll=false;
            		}
        		}
        		adapter.notifyDataSetChanged();
        		pageNo++;
        	}else{
        		isScroll=false;
        	}
        	// The summary is rebuilt after every accepted result, even an empty one, with each
        	// count wrapped in a red font tag.
        	text_assess_tips.setText(Html.fromHtml(
        			"好评:<font color=\"red\">"+goodcount+"</font>，中评:<font color=\"red\">"+middlecount+"</font>，差评:<font color=\"red\">"+badcount+"</font>"
    			)); 
        	if(dialog!=null) dialog.dismiss();
        }
        
        @Override
        protected void onPreExecute() {
        	// Runs on the main thread before doInBackground, so the scroll guard and the staleness
        	// check see the newest task at once.
        	task=this;
        	if(dialog!=null) dialog.show();
        	super.onPreExecute();
        }
    }
    
    //评价列表适配器
    public class ProductListAdapter extends BaseAdapter{
    	List<Map<String,Object>> list;
    	LayoutInflater inflater=null;
    	public void setData(List<Map<String, Object>> list)
    	{
    		this.list=list;
    	}
    	public ProductListAdapter(Context context)
    	{
    		this.inflater=LayoutInflater.from(context);
    	}
    	 @Override
         public int getCount() {
    		 return list==null?0:list.size();
         }
 
         @Override
         public Object getItem(int position) {
             return list.get(position);
         }
 
         @Override
         public long getItemId(int position) {
             return position;
         }
         
         @SuppressLint("InflateParams")
		@Override
         public View getView(int position, View convertView, ViewGroup parent) { 
 			ViewHolder vhHolder=null;
 			// Row views are recycled: a new one gets its child views looked up once into a
 			// ViewHolder stored as its tag.
 			if (convertView == null) {
 				vhHolder = new ViewHolder();
 				convertView = inflater.inflate(R.layout.list_memberassess, null); 
 				vhHolder.assess_buyerlogo=(CircleImageView) convertView.findViewById(R.id.assess_buyerlogo);
 				vhHolder.assess_type=(ImageView) convertView.findViewById(R.id.assess_type);
 				vhHolder.assess_buyernick=(TextView) convertView.findViewById(R.id.assess_buyernick);
 				vhHolder.assess_time=(TextView) convertView.findViewById(R.id.assess_time);
 				vhHolder.assess_product=(TextView) convertView.findViewById(R.id.assess_product);
 				vhHolder.assess_content=(TextView) convertView.findViewById(R.id.assess_content);
 				
 				convertView.setTag(vhHolder);					
 			}else{
 				vhHolder = (ViewHolder)convertView.getTag();
 			}	
 			
 			String buyerthumb=list.get(position).get("userthumb").toString();
 			vhHolder.assess_buyerlogo.setTag(buyerthumb);
 			// The default avatar is set before the download starts, so a recycled row never keeps
 			// the previous item's picture; the tag holds the URL this row now shows.
 			vhHolder.assess_buyerlogo.setImageResource(R.drawable.member_defaultthumb);
 			if (!Utils.isEmpty(buyerthumb)) {
 				AsyncCircleImageTask task=new AsyncCircleImageTask(vhHolder.assess_buyerlogo,appfilecache,buyerthumb);
 				task.execute(buyerthumb);		
 			}
 			String order_assess_type=list.get(position).get("assesstype").toString();
 			// "2" shows the middle icon, "3" the bad icon, and any other value, including "1",
 			// keeps the good icon.
 			vhHolder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_good));
 			if(order_assess_type.equals("2")){
 				vhHolder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_middle));
 			}else if(order_assess_type.equals("3")){
 				vhHolder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_bad));
 			}
 			vhHolder.assess_buyernick.setText(list.get(position).get("usernick").toString());
 			vhHolder.assess_time.setText(list.get(position).get("assesstime").toString());
 			// These values are joined by string concatenation, so a missing key prints "null"
 			// instead of throwing as the toString calls above would.
 			vhHolder.assess_product.setText("技能："+list.get(position).get("product"));
 			vhHolder.assess_content.setText("评价："+list.get(position).get("content"));
 			return convertView;
 		}
         
     }  
    //评价列表--显示元素
    static class ViewHolder {
    	CircleImageView assess_buyerlogo;			//购买者头像
    	ImageView 		assess_type;				//评价类型
		TextView 		assess_buyernick;			//购买者昵称
		TextView 		assess_time;				//评价时间	
		TextView 		assess_product;				//评价技能
		TextView 		assess_content;				//评价内容
    }
}
