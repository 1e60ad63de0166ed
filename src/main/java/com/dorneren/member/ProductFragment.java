/*
 * Lists the signed-in user's published items in a GlideListView and reloads them from the server
 * every time the fragment resumes. onActivityCreated calls initialize, which finds the views and
 * binds the adapter. onResume clears the shared lists, pushes the empty list to the adapter and
 * starts a DownloadTask. The task posts the page number on a background thread, turns each
 * returned JSON item into a key-value map, and appends the results to lists on the main thread.
 * The publish button opens ProductAddActivity.
 */
package com.dorneren.member;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseFragment;
import com.dorneren.app.R;
import com.dorneren.glide.GlideItemAdapter;
import com.dorneren.glide.GlideListView;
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

public class ProductFragment extends BaseFragment {
	private TextView head_title;
	private GlideItemAdapter adapter;
	private GlideListView listView;
	private LinearLayout app_loading;
	private int pageNo = 1;
	
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();

	private String listurl = "https://app.shop.example/index.php?c=product&a=user_product_list";
	private LinearLayout btn_publish;
	private ImageView icon_publish;
	private String ismodifynick = "0";
	private String user_thumb = ""; 

	@Override
	public void initialize() {
		returnwindow = "ProductFragment";
		app_loading = (LinearLayout)getView().findViewById(R.id.app_loading);
		super.initialize();
		checklogin();
		
		head_title = (TextView) getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_mypublish_title_skill);
		
		btn_publish = (LinearLayout)getView().findViewById(R.id.btn_publish);
		icon_publish = (ImageView)getView().findViewById(R.id.icon_publish);
		
		btn_publish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), ProductAddActivity.class);
				startActivity(intent);
			}
		});
		
		adapter = new GlideItemAdapter(getActivity(),appfilecache,userentity);
		
		listView = (GlideListView) getView().findViewById(R.id.list_product);
		listView.setAdapter(adapter);
		
	}
	/**
	 * Passes the list endpoint and pageNo as strings, matching the params[0] and params[1] that
	 * the task reads.
	 */
	public void requestdata(){
		new DownloadTask().execute(listurl,Integer.toString(pageNo));
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_product, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initialize();
	}


	@Override
	public void onResume() {
		super.onResume();
		//亲 DownLoad列表数据
		lists.clear();
		// Because lists was just cleared, the adapter shows an empty list until the new response
		// arrives, and items do not pile up across resumes.
		adapter.setData(lists);
		adapter.notifyDataSetChanged();
		requestdata();
		icon_publish.setImageDrawable(getResources().getDrawable(R.drawable.product_icon_add));
	}
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>>{
	@Override
	    protected List<Map<String, Object>> doInBackground(String... params) {
			// Returns an empty list, never null, when the request throws, the type is not
			// "success" or no items are present, so the size() check in onPostExecute always has a
			// list.
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			String page = params[1];
			
			LogUtils.d("product", url);
			LogUtils.d("product", "page="+page);
			try{
				Map<String, String> map = Utils.getBaseParams(userentity);
				map.put("page", page);
				JSONObject data = HttpUtils.post(url,map);
				
				String datatype = data.getString("type");
	    		// These fields are read before the type check, so a response without ismodifynick
	    		// or thumb throws and yields an empty list even when the type is "success".
	    		ismodifynick = data.getString("ismodifynick");
	    		user_thumb = data.getString("thumb");
				if(datatype.equals("success")){
					JSONArray productlist = data.getJSONArray("list");
					// isNull(0) is true when the array is empty or its first element is null, and
					// in either case no item is copied.
					if(!productlist.isNull(0)) {
			    		int i;
			    		JSONObject jsonObject;
			    		Map<String, Object> map_listitem;
			    		for(i=0;i<productlist.length();i++) {
			    			jsonObject = productlist.getJSONObject(i);
			    			map_listitem = new HashMap<String, Object>();
			    			// copy every field of the item into the map
			    			Iterator<String> iterator = jsonObject.keys();
			    			while(iterator.hasNext()) {
			    				String key = iterator.next();
			    				Object value = jsonObject.get(key);
			    				map_listitem.put(key, value);
			    			}
			    			list.add(map_listitem);
			    		}
			    	}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return list;
	    }
	    @Override
	    protected void onPostExecute(List<Map<String, Object>> result) {
	    	super.onPostExecute(result);
	    	// Appends rather than replaces, relying on onResume having cleared lists. The loading
	    	// view is hidden and the publish button shown even when nothing came back.
	    	if(result.size()>0){
	    		lists.addAll(result);
		     	//亲 重新给ListView 添加Adapter
		    	adapter.setData(lists);
		    	listView.setAdapter(adapter);
		    	adapter.notifyDataSetChanged();
	    	}
	    	app_loading.setVisibility(View.GONE);
			btn_publish.setVisibility(View.VISIBLE);
	    }

	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }
	}
}
