/*
 * Shows the member's verification items as a list and routes a tap on an item to the right
 * submission screen or to a short notice. Each time the screen resumes, the shared list is emptied
 * and a background task posts the base parameters to the list URL, turns each JSON object of the
 * reply into a key-value map and appends the maps to the list on the main thread. The adapter and
 * the task share the same list object, so the adapter reads whatever the task appended.
 * Separately, onCreate reports a page view from a background thread.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;
import com.dorneren.zmxy.VerifyZmxyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyActivity extends BaseActivity{
	private LinearLayout app_loading;
	private TextView head_title;
	private VerifyAdapter adapter;
	private ListView listView;
	/**
	 * Owned by the activity and handed by reference to the adapter, so adding or clearing here
	 * changes what the adapter shows once it is notified.
	 */
	List<Map<String,Object>> lists = new ArrayList<Map<String,Object>>();
	private String listurl = "https://app.example/index.php?c=member&a=verify_list";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_verifylist);
		initialize();
		// 统计分析
		new Thread(){
            public void run() {
				try{
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage","VerifyActivity");
					queryDic.put("querystring","");
					HttpUtils.post("https://app.example/index.php?c=stat&a=page",queryDic);
				}catch(Exception e){
					e.printStackTrace();
				}
            }
        }.start();		
	}
	/**
	 * Must run before onResume, since onResume uses the adapter created here and onPostExecute
	 * uses the loading view and the list view found here.
	 */
	public void initialize(){
		super.initialize();
		this.app_loading = (LinearLayout) this.findViewById(R.id.app_loading);
		this.checklogin();
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_identification);
		adapter = new VerifyAdapter(this);
        listView = (ListView) findViewById(R.id.list_verify);
        listView.setAdapter(adapter);
	}
    /**
     * The first load comes from here via onResume, which always follows onCreate, not from
     * onCreate itself.
     */
    public void requestdata() {
        new DownloadTask().execute(listurl);
    }	
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>>{
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			// Created up front so every path returns a non-null list, which onPostExecute needs
			// for its size check.
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url    = params[0];				
			try{
				// 请求参数，所有请求必传请用getBaseParams初始化
				Map<String, String> queryDic = Utils.getBaseParams(userentity);
				JSONObject verifyData = HttpUtils.post(url,queryDic);
				if(verifyData.getString("type").equals("success")){
					JSONArray verifylist = verifyData.getJSONArray("list");
					// An empty array gives true here, because a missing index counts as null, so
					// the loop is skipped and an empty list comes back.
					if(!verifylist.isNull(0)){
						for(int i=0;i<verifylist.length();i++){
							JSONObject jsonObject = verifylist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							Iterator<String> iterator = jsonObject.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								// Values are kept as their JSON types; the adapter later calls
								// toString on them, so a number such as a status code of 2 reads
								// as "2".
								Object value = jsonObject.get(key);// value值不一定都为string类型,可以自己判断转换
								
								map.put(key, value);
							}
							list.add(map);
						}
						
						return list;
					}					
				}				
			}catch(Exception e){
				// If an item fails to parse partway through, the maps already added are still
				// returned by the line below.
				e.printStackTrace();
			}			
			return list;
		}
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result); 
			// An empty result leaves the rows as they are but still hides the loading view.
			if(result.size()>0){
				// Appends rather than replaces; it relies on onResume having cleared the list
				// first, or rows from two loads would pile up.
				lists.addAll(result);

		        adapter.setData(lists);
		        listView.setAdapter(adapter);
		        adapter.notifyDataSetChanged();						
			}
			app_loading.setVisibility(View.GONE);
		}
		
		protected void onPreExecute() {
			super.onPreExecute();         
		} 
	}
	public class VerifyAdapter extends BaseAdapter{
		List<Map<String,Object>> list;
		LayoutInflater inflater;
		public void setData(List<Map<String,Object>> data) {
			this.list = data;
		}
		public VerifyAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}

	    public int getCount() {
	        // Before the first setData the list is null, so the count is zero instead of a crash.
	        return list == null ? 0 : list.size();
	    }

	    public Object getItem(int position) {
	        return list.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) {
    		ViewHolder vhHolder = null;
    		// Rows are reused. The holder caches the child views so findViewById runs only when a
    		// row is first inflated.
    		if(convertView == null){
    			vhHolder = new ViewHolder();
    			convertView = inflater.inflate(R.layout.list_verify, null);
    			vhHolder.verify_logo = (ImageView)convertView.findViewById(R.id.verify_logo);
    			vhHolder.verify_title = (TextView) convertView.findViewById(R.id.verify_title);
    			vhHolder.verify_statusimg = (ImageView)convertView.findViewById(R.id.verify_statusimg);
    			vhHolder.verify_status = (TextView) convertView.findViewById(R.id.verify_status);
    			vhHolder.verify_content = (TextView) convertView.findViewById(R.id.verify_content);        
    			convertView.setTag(vhHolder);
    		}else{
    			vhHolder = (ViewHolder)convertView.getTag();
    		}
    		// 认证图标
    		String verifytype = list.get(position).get("type").toString();
    		// A type that matches none of these leaves the logo as it was.
    		if(verifytype.equals("zmxy")){
    			vhHolder.verify_logo.setImageResource(R.drawable.icon_verify_zmxy);
    		}else if(verifytype.equals("lawyer")){
    			vhHolder.verify_logo.setImageResource(R.drawable.icon_verify_lawyer);
    		}else if(verifytype.equals("lawcompany")){
    			vhHolder.verify_logo.setImageResource(R.drawable.icon_verify_firm);
    		}else if(verifytype.equals("enterprise")){
    			vhHolder.verify_logo.setImageResource(R.drawable.icon_verify_company);
    		}
    		// 认证标题
    		vhHolder.verify_title.setText(list.get(position).get("title").toString());
    		// 认证说明
    		vhHolder.verify_content.setText(list.get(position).get("content").toString());
    		// 提交认证的状态图标
    		Byte status = Byte.parseByte(list.get(position).get("status_code").toString());
    		if(status == 1){
    			vhHolder.verify_statusimg.setImageResource(R.drawable.icon_verify_loading);
    		}else if(status == 2){
    			vhHolder.verify_statusimg.setImageResource(R.drawable.icon_verify_fail);
    			// 提交失败之后的状态
        		vhHolder.verify_content.setText(list.get(position).get("reason").toString());
    		}else if(status == 99){
    			vhHolder.verify_statusimg.setImageResource(R.drawable.icon_verify_success);
    		}else{
    			vhHolder.verify_statusimg.setImageResource(R.drawable.icon_verify_wait);
    		}

    		vhHolder.verify_status.setText(list.get(position).get("status_title").toString());
    	    // The listener reads the clicked row from the adapter's list by position, so it acts
    	    // on whatever data is current when the tap happens.
    	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
    	        @Override  
    	        public void onItemClick(AdapterView<?> parent, View view,  
    	                int position, long id) {
					Byte status_code = Byte.parseByte(list.get(position).get("status_code").toString());
    	        	String verify_type = list.get(position).get("type").toString();
    	        	// For zmxy items only code 99 blocks a new attempt, and a pending one may be
    	        	// reopened. For other types, both 1 (under review) and 99 (approved) show a
    	        	// notice instead.
    	        	if(verify_type.equals("zmxy")){
    	        		if(status_code == 99){
    	        			Toast.makeText(getApplication(), "你已经通过审核了，请勿重复提交",Toast.LENGTH_SHORT).show(); 
    	        		}else{
    	        			Intent intent=new Intent();  
    	        			intent.setClass(getApplication(), VerifyZmxyActivity.class);
    	        			startActivity(intent);    
    	        		}
					}else{
	        			if(status_code == 1){
	        				Toast.makeText(getApplication(), "认证审核中，请耐心等待审核结果",Toast.LENGTH_SHORT).show(); 
	        			}else if(status_code == 99){
	        				Toast.makeText(getApplication(), "你已经通过审核了，请勿重复提交",Toast.LENGTH_SHORT).show(); 
	        			}else{
	    	        		Intent intent=new Intent();
	    	        		// Every title field must be present in the item map, because a missing
	    	        		// key gives null and toString then throws before the screen opens.
	    	        		Bundle bundle = new Bundle();
	    	        		bundle.putString("verify_type", verify_type);
	    	        		bundle.putString("title", list.get(position).get("title").toString());
	    	        		bundle.putString("title_username", list.get(position).get("title_username").toString());
	    	        		bundle.putString("title_idcard", list.get(position).get("title_idcard").toString());
	    	        		bundle.putString("title_thumb_first", list.get(position).get("title_thumb_first").toString());
	    	        		bundle.putString("title_thumb_second", list.get(position).get("title_thumb_second").toString());
	    	        		bundle.putString("title_thumb_three", list.get(position).get("title_thumb_three").toString());
	    	        		intent.putExtras(bundle);  
	    	        		intent.setClass(getApplication(), VerifySubmitActivity.class);
	    	        		startActivity(intent);
	        			}
    	        	}  
    	        }  
    	    });
            return convertView;
    	}
	}

    static class ViewHolder {
    	ImageView verify_logo;
    	ImageView verify_statusimg;
    	TextView verify_title;
    	TextView verify_status;
    	TextView verify_content;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the list and notifying before the request leaves the list view empty while the
		// new data loads, so returning from a submission screen shows the updated statuses.
		lists.clear();
		adapter.setData(lists);
		adapter.notifyDataSetChanged();
		this.requestdata();
	}  
}
