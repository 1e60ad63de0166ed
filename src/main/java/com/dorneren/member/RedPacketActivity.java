/*
 * Shows the signed-in member's red packets in a list. onCreate builds the views through initialize
 * and fires a one-off page-view report on a plain thread. Every onResume empties the shared lists,
 * redraws the empty list and starts a DownloadTask. The task posts the page request off the main
 * thread and turns each JSON list entry into a map. Back on the main thread it appends those maps
 * to lists for RedPacketAdapter to render, and the task field makes sure only the newest request's
 * rows are added.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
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

public class RedPacketActivity extends BaseActivity {
	private RedPacketAdapter adapter; 
	private ListView listView;
	private LinearLayout app_loading;
	private TextView head_title;
	/**
	 * Sent as the page parameter; nothing in this class changes it, so every load asks for page 1.
	 */
	private int pageNo=1;
	private DownloadTask task;//最近开始的列表请求，只有它的结果会显示
	/**
	 * Rows shown by the adapter. The adapter holds this same list object, so clearing or appending
	 * here changes what it draws once notifyDataSetChanged runs.
	 */
	List<Map<String, Object>> lists=new ArrayList<Map<String, Object>>();
	private String listurl="https://app.shop.example/index.php?c=member&a=redpacket";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_redpacket);
		initialize();
		// The page-view report runs on its own thread because the HTTP post would block the main
		// thread; its reply is ignored and any failure is only printed.
		new Thread(){
    		@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "RedPacketActivity");
					queryDic.put("querystring","");
					HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}.start();
	}
	
	@Override
	public void initialize() {
		super.initialize();
		app_loading=(LinearLayout)findViewById(R.id.app_loading);
		checklogin();
		head_title=(TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_redpacket);
		// The adapter starts with no data, so getCount returns 0 until onResume hands it lists.
		adapter=new RedPacketAdapter(RedPacketActivity.this);
		listView=(ListView)findViewById(R.id.list_redpacket);
		listView.setAdapter(adapter);
		
	}
	
	/**
	 * Each call builds a new task, and that task's onPreExecute replaces task, so any earlier
	 * task's result is dropped when it arrives.
	 */
	public void requestdata(){
		new DownloadTask().execute(listurl,Integer.toString(pageNo));
	}
	
	@Override
	public void onResume() { 
		super.onResume();
		// Clearing before the request means each return to the activity reloads from scratch
		// instead of appending copies of rows already shown.
		lists.clear();
		adapter.setData(lists);
		adapter.notifyDataSetChanged();
		requestdata();
	}
	
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>>{
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			// Starts empty so that every failure path returns an empty list rather than null: an
			// error type, an empty list, a null first entry or an exception. onPostExecute relies
			// on this when it calls size.
			List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
    		String url=params[0];
    		String page=params[1];
    		LogUtils.d("question",url); 
    		LogUtils.d("question","page="+page);
    		try {
    			Map<String, String> queryDic = Utils.getBaseParams(userentity);
    			queryDic.put("page", page);
				JSONObject questionData=HttpUtils.post(url,queryDic);
    			// Only a reply whose type is exactly success is read; anything else falls through
    			// to the empty list.
    			if (questionData.getString("type").equals("success")) {
    				JSONArray questionlist= questionData.getJSONArray("list");
					// isNull(0) is also true for an empty array, so a list with no entries skips
					// the loop.
					if(!questionlist.isNull(0)){
						for(int i=0;i<questionlist.length();i++){
							JSONObject jsonObject = questionlist.getJSONObject(i);
							Map<String,Object> map = new HashMap<String,Object>();
							// Copies every key of the entry as it is, so getView can read usetype,
							// content, end_date, status and amount by name.
							@SuppressWarnings("unchecked")
							Iterator<String> iterator=jsonObject.keys();
					        while (iterator.hasNext()) {  
					            String key = iterator.next();  
					            Object value=jsonObject.get(key);  
					            map.put(key, value);      
					        }  
					        list.add(map);
						}
						return list;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return list;
		}
		
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			//重新加载后，旧请求的结果不再加入列表
			if(task!=this){
				return;
			}
			if(result.size()>0){
				lists.addAll(result);
				adapter.setData(lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			// The loading view is hidden even when nothing came back, so an empty result leaves an
			// empty list rather than a spinner.
			app_loading.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			task=this;
		}
    }
	
	/**
	 * Renders the maps produced by DownloadTask. It keeps the list reference it was given, so it
	 * sees later additions to that list.
	 */
	public class RedPacketAdapter extends BaseAdapter {
		List<Map<String, Object>> list;
		LayoutInflater inflater;
		public  void setData(List<Map<String, Object>> data){
			list=data;
	    }
		
		public RedPacketAdapter(Context context) {
	        this.inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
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
			// Rows are inflated once and then reused; the ViewHolder stored as the tag saves
			// repeated findViewById calls.
			ViewHolder vhHolder;
			if (convertView == null) {
				vhHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_redpacket, null);
				vhHolder.layout_redpacket = (LinearLayout) convertView.findViewById(R.id.layout_redpacket);
				vhHolder.text_usetype = (TextView) convertView.findViewById(R.id.text_usetype);
				vhHolder.text_content = (TextView) convertView.findViewById(R.id.text_content);
				vhHolder.text_endtime = (TextView) convertView.findViewById(R.id.text_endtime);
				vhHolder.text_status = (TextView) convertView.findViewById(R.id.text_status);
				vhHolder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);
				convertView.setTag(vhHolder);
			} else {
				vhHolder = (ViewHolder) convertView.getTag();
			}
			// usetype and status must be numeric text that fits in a byte, since Byte.parseByte
			// throws otherwise. usetype 1 gets the cash red packet label and any other value the
			// spending one.
			byte usetype=Byte.parseByte(list.get(position).get("usetype").toString());
			if(usetype==1){
				vhHolder.text_usetype.setText("现金红包");
			}else{
				vhHolder.text_usetype.setText("消费红包");
			}
			vhHolder.text_content.setText(list.get(position).get("content").toString());
			vhHolder.text_endtime.setText("有效期至："+list.get(position).get("end_date"));
			byte status=Byte.parseByte(list.get(position).get("status").toString());
			// status picks the text and background. 99 reads claimed with usetype 1 and used
			// otherwise, 2 reads expired, and any other value reads awaiting use. For example,
			// status 2 with usetype 1 shows expired on the ended background.
			if(status==99){
				if(usetype==1){
					vhHolder.text_status.setText("已领取");	
				}else{
					vhHolder.text_status.setText("已使用");	
				}
				vhHolder.layout_redpacket.setBackgroundResource(R.drawable.bg_redpacket_use);
			}else if(status==2){
				vhHolder.text_status.setText("已过期");
				vhHolder.layout_redpacket.setBackgroundResource(R.drawable.bg_redpacket_end);
			}else{
				vhHolder.text_status.setText("待使用");
				vhHolder.layout_redpacket.setBackgroundResource(R.drawable.bg_redpacket);
			}
			vhHolder.text_amount.setText("￥"+list.get(position).get("amount"));
			return convertView;
			
			
		}
	}
	
    /**
     * Holds one row's child views; being static, it keeps no reference to the activity.
     */
    static class ViewHolder {
    	LinearLayout layout_redpacket;
		TextView text_usetype,text_content,text_endtime,text_status,text_amount;
	}  
}
