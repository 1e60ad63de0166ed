/*
 * Binds a list of product maps to favorite rows in a ListView and handles each row's view and
 * delete buttons. getView reads the keys thumb, status, title, price, start_time, end_time,
 * address and id from the map at its position, and loads the thumbnail asynchronously when it is
 * non-empty. The view button opens ProductViewActivity with the id as infoid. The delete button
 * asks for confirmation, posts the removal on a new thread and drops the row locally at once; the
 * thread's reply reaches savehandler, which shows the server's message or a failure text through
 * one reused Toast.
 */
package com.dorneren.glide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.AppUserEntity;
import com.dorneren.app.ProductViewActivity;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
import com.dorneren.utils.AsyncRoundImageTask;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 基础baseadapter
 *
 */
public class FavoriteAdapter extends BaseAdapter {

	/**
	 * Held by reference from setData, so update and remove change the caller's list; it is null
	 * until setData is called, and getCount then reports 0.
	 */
	private List<Map<String, Object>> listDatas;
	private LayoutInflater mInflater;
	public Context itemcontext;
	private File filecache;
	private AppUserEntity userentity;

	public FavoriteAdapter(Context context, 
			File file_cache, AppUserEntity user_entity) {
		mInflater = LayoutInflater.from(context);
		this.itemcontext = context;
		this.filecache = file_cache;
		this.userentity = user_entity;
	}

	public void setData(List<Map<String, Object>> data)
	{
		this.listDatas = data;
	}


	public int getCount() {
		return listDatas == null ? 0 : listDatas.size();
	}


	public Object getItem(int position) {
		return listDatas.get(position);
	}


	/**
	 * The position doubles as the id, so ids shift when rows are removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * index must lie inside the list; notifyDataSetChanged makes the ListView rebind its rows with
	 * the new value.
	 */
	public void update(int index,String key, String val){
		listDatas.get(index).put(key, val);
	    notifyDataSetChanged();
	}
	
	public void remove(int index){		
		listDatas.remove(index);
	    notifyDataSetChanged();
	}
	
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder vhHolder;
		String product_thumb;
		
		// Rows are inflated once and their child views cached in a ViewHolder stored as the tag,
		// which recycled rows reuse.
		if (convertView == null) {
			vhHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_glidefavorite, null);
			vhHolder.product_logo = (RoundImageView)convertView.findViewById(R.id.product_logo);
		    vhHolder.product_title = (TextView)convertView.findViewById(R.id.product_title);
		    vhHolder.product_money = (TextView)convertView.findViewById(R.id.product_money);
		    vhHolder.product_servicetime = (TextView)convertView.findViewById(R.id.product_servicetime);
		    vhHolder.product_serviceaddress = (TextView)convertView.findViewById(R.id.product_serviceaddress);
		    vhHolder.btn_product_view = (LinearLayout)convertView.findViewById(R.id.btn_product_view);
		    vhHolder.btn_product_del = (LinearLayout)convertView.findViewById(R.id.btn_product_del);
		   
		    convertView.setTag(vhHolder);
		}else{
			vhHolder = (ViewHolder) convertView.getTag();
		}
		
		// Every map needs a non-null thumb, or toString throws.
		product_thumb = listDatas.get(position).get("thumb").toString();
		vhHolder.product_logo.setTag(product_thumb);
	    // The placeholder is set first so a recycled row never keeps the previous item's image,
	    // including when thumb is empty and no load starts.
	    vhHolder.product_logo.setImageResource(R.drawable.noproduct);
		if (!Utils.isEmpty(product_thumb)){
			AsyncRoundImageTask asyn_logo = new AsyncRoundImageTask(vhHolder.product_logo, filecache, product_thumb);
			asyn_logo.execute(product_thumb);
		}
		// status must parse as a byte (-128 to 127); 99 shows the bare title, and any other value
		// appends an orange HTML suffix to it.
		if (Byte.parseByte(listDatas.get(position).get("status").toString())==99)
			vhHolder.product_title.setText(listDatas.get(position).get("title").toString());
		else
			vhHolder.product_title.setText(Html.fromHtml(listDatas.get(position).get("title")+"（<font color=\"#f25a0e\">已下架</font>）"));
		vhHolder.product_money.setText("￥"+listDatas.get(position).get("price"));
		vhHolder.product_servicetime.setText("服务时间："+listDatas.get(position).get("start_time")+" - "+listDatas.get(position).get("end_time"));
		String address = listDatas.get(position).get("address").toString();
		vhHolder.product_serviceaddress.setText(address);
		// Final so the click listeners below capture this row's id at bind time.
		final String productid = listDatas.get(position).get("id").toString();
		LogUtils.d("product", "position:"+position);
		LogUtils.d("product", "id:"+productid);
		
		vhHolder.btn_product_view.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				
				bundle.putString("infoid",productid);
				intent.putExtras(bundle);//放入bundle
				
				intent.setClass(itemcontext, ProductViewActivity.class);//通过intent跳到页面ProductViewActivity
				itemcontext.startActivity(intent);
			}
		});
		
		vhHolder.btn_product_del.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(itemcontext);  
		        builder.setIcon(R.drawable.logo);  
		 
		        builder.setMessage("确认要删除该技能收藏吗？");  
				builder.setPositiveButton(
				itemcontext.getResources().getString(R.string.base_confirm),	    	        		
					new DialogInterface.OnClickListener() {  
			    		public void onClick(DialogInterface dialog, int whichButton) {  
			    			
			    			//向服务器提交删除收藏请求
				    		new Thread(){
					    		public void run() {
					    			// Created before the request so it is still sent when post
					    			// throws; its obj then stays null.
					    			final Message message = new Message();  
					    			try {  
					    				Map<String, String> queryDic = Utils.getBaseParams(userentity);
					    				queryDic.put("productid", productid);
										JSONObject saveInfo = HttpUtils.post("https://app.shop.example/index.php?c=member&a=favorite_del",queryDic);
										message.obj = saveInfo;
									} catch (Exception e) {
										e.printStackTrace();
									}    	      
					    			// Sent from the worker thread and handled on the thread that
					    			// created savehandler.
					    			savehandler.sendMessage(message);
					    		}
					    	}.start();
			    			
			    			// The row is removed without waiting for the server reply, using the
			    			// position captured when this row was bound.
			    			remove(position);
			    			
			    		}
			        }
			     );
			        	
				builder.setNegativeButton(itemcontext.getResources().getString(R.string.base_cancel), 
			    	new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {}
			        }); 
			     
		        builder.create().show();
		        // Runs right after the dialog appears, not after the user answers it.
		        ItemDeleteReset();
		        }
			});

		return convertView;
	}
	
	
	/**
	 * Created without a Looper argument, so it binds to the thread constructing the adapter, which
	 * must have a Looper.
	 */
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler(){  				//显示删除请求返回的结果
		
		@Override  
		public void handleMessage(Message msg) {  
			
			String errorinfo = "删除失败！";
			try {
				// When obj is null or lacks a message, the cast or getString throws and the
				// default failure text is shown, e.g. after a network exception in the worker.
				errorinfo = ((JSONObject) msg.obj).getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			showInfo(errorinfo);
		}
		
	};
	
	/**
	 * Kept so repeated calls reuse one toast, changing its text rather than stacking new ones.
	 */
	private Toast mToast;
	public void showInfo(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(itemcontext, text, Toast.LENGTH_SHORT);
		} 
		else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	
	class ViewHolder {
		RoundImageView product_logo;
	    TextView product_title;
	    TextView product_money;
	    TextView product_servicetime;
	    TextView product_serviceaddress;
		LinearLayout btn_product_view;
		LinearLayout btn_product_del;
	}
	/**
	 * Static, so every adapter shares it; ItemDeleteReset calls reSet on it only when it is set.
	 */
	public static FavoriteListItem itemDelete = null;
	public static void ItemDeleteReset() {
		if(itemDelete != null)
		{
			itemDelete.reSet();
		}
	}

}
