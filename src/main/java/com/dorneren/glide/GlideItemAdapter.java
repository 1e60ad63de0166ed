/*
 * Binds a list of product rows, each a map of server fields, to recycled row views and wires each
 * row's four buttons. Tapping the on/off shelf toggle or confirming a delete starts a worker
 * thread that posts to the server. The reply goes through a Handler back to the adapter's own
 * thread, where it is shown in a Toast. The toggle path shares updownindex and updownstatus
 * between the worker thread and updownhandler, so the handler knows which row to flip and to what
 * value. Every button action ends by calling ItemDeleteReset on the shared static itemDelete.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.AppUserEntity;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
import com.dorneren.member.ProductEditActivity;
import com.dorneren.member.ProductQRCodeActivity;
import com.dorneren.utils.AsyncRoundImageTask;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GlideItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Stored by reference from setData, so update and remove change the caller's list too. Each
	 * map must hold non-null thumb, status, title, province, city, address and id values, because
	 * getView calls toString on them.
	 */
	private List<Map<String, Object>> listDatas;
	private Context itemcontext;
	private File filecache;
	private AppUserEntity userentity;
	private Toast mToast;
	
	/**
	 * Written by the shelf-toggle worker thread just before it posts, and read later by
	 * updownhandler. They hold the row index and the status value to store once the reply arrives.
	 */
	private int updownindex = 0;
	private int updownstatus = 0;
	public GlideItemAdapter(Context context,File file_cache,AppUserEntity user_entity) {
		mInflater = LayoutInflater.from(context);
		itemcontext = context;
		filecache = file_cache;
		userentity = user_entity;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list after replacing the
	 * data.
	 */
	public void setData(List<Map<String, Object>> data) {
		listDatas = data;
	}

	public int getCount() {
		return (listDatas == null) ? 0 : listDatas.size();
	}

	public Object getItem(int position) {
		return listDatas.get(position);
	}

	/**
	 * Ids are plain positions, so after remove the later rows take on new ids.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The index must be inside the list and the row map must accept put. The value is stored as a
	 * String, which getView reads back through toString.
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
	public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vhHolder;
        // Only a fresh inflate does the findViewById lookups; a recycled view reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            vhHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_glideproduct, null);
            vhHolder.product_logo = (RoundImageView) convertView.findViewById(R.id.product_logo);
            vhHolder.product_title = (TextView) convertView.findViewById(R.id.product_title);
            vhHolder.product_money = (TextView) convertView.findViewById(R.id.product_money);
            vhHolder.product_servicetime = (TextView) convertView.findViewById(R.id.product_servicetime);
            vhHolder.product_serviceaddress = (TextView) convertView.findViewById(R.id.product_serviceaddress);
            vhHolder.btn_product_qrcode = (LinearLayout) convertView.findViewById(R.id.btn_product_qrcode);
            vhHolder.btn_product_edit = (LinearLayout) convertView.findViewById(R.id.btn_product_edit);
            vhHolder.btn_product_updown = (LinearLayout) convertView.findViewById(R.id.btn_product_updown);
            vhHolder.img_product_updown = (ImageView) convertView.findViewById(R.id.img_product_updown);
            vhHolder.btn_product_del = (LinearLayout) convertView.findViewById(R.id.btn_product_del);
            convertView.setTag(vhHolder);
        } else {
            vhHolder = (ViewHolder) convertView.getTag();
        }
        
        //产品LOGO
        String product_thumb = listDatas.get(position).get("thumb").toString();
        // The placeholder is set before loading starts, so a recycled row never keeps the previous
        // row's logo while the new thumb loads. With an empty thumb the placeholder stays.
        vhHolder.product_logo.setTag(product_thumb);
        vhHolder.product_logo.setImageResource(R.drawable.noproduct);
        if(!Utils.isEmpty(product_thumb)){
        	AsyncRoundImageTask task = new AsyncRoundImageTask(
					vhHolder.product_logo, filecache,product_thumb);
			task.execute(product_thumb);
        }

        //产品状态：99 上架，其他为已下架
        byte status = Byte.parseByte(listDatas.get(position).get("status").toString());
        if(status == 99){
        	vhHolder.img_product_updown.setImageResource(R.drawable.icon_btn_down);
			vhHolder.product_title.setText(listDatas.get(position).get("title").toString());
        }else{
        	vhHolder.img_product_updown.setImageResource(R.drawable.icon_btn_up);
			// Html.fromHtml renders the font tag, so the off-shelf suffix after the title appears
			// in orange.
			vhHolder.product_title.setText(Html.fromHtml(listDatas.get(position).get("title")+"（<font color=\"#f25a0e\">已下架</font>）"));
        }
        //产品相关信息
        vhHolder.product_money.setText("￥"+listDatas.get(position).get("price"));
        vhHolder.product_servicetime.setText("服务时间："+listDatas.get(position).get("start_time")+" - "+listDatas.get(position).get("end_time"));
        String province = listDatas.get(position).get("province").toString();
        String city = listDatas.get(position).get("city").toString();
        String address = listDatas.get(position).get("address").toString();
        // Every occurrence of the province and city text is removed from the address, then the
        // rest is trimmed. For example, province "P", city "C" and address "P C Road 5" give "Road
        // 5".
        if(!Utils.isEmpty(province)){
        	address = address.replace(province, "");
        }
        if(!Utils.isEmpty(city)){
        	address = address.replace(city, "");
        }
        if(!Utils.isEmpty(address)){
        	address = address.trim();
        }
        vhHolder.product_serviceaddress.setText(address);
        String productid = listDatas.get(position).get("id").toString();
        
        LogUtils.d("product","position:"+position);
        LogUtils.d("product","id:"+productid);
        
        // Listeners are set again on every bind, so a recycled view always acts on the row at the
        // current position and productid.
        vhHolder.btn_product_updown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread() {
					public void run() {
						LogUtils.d("product","status:"+status);
						// For example, tapping a row whose status is 99 posts the down request and
						// sets updownstatus to 90. Any other status posts the up request and sets
						// it to 99.
						updownindex = position;
						Message message = new Message();
						try {
							Map<String, String> queryDic = Utils.getBaseParams(userentity);
							queryDic.put("productid", productid);
							String url = "https://app.service.example/index.php?c=product&a=user_product_down";
							if(status != 99){
								updownstatus = 99;
								url = "https://app.service.example/index.php?c=product&a=user_product_up";
							}else{
								updownstatus = 90;
							}
							JSONObject saveInfo = HttpUtils.post(url, queryDic);
							message.obj = saveInfo;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent even when the post threw, in which case message.obj stays null and
						// the handler falls back to its default text.
						updownhandler.sendMessage(message);
					}
				}.start();
				// Runs on the UI thread right after the worker starts, without waiting for the
				// server reply.
				GlideItemAdapter.ItemDeleteReset();
			}
		});
        
        vhHolder.btn_product_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(itemcontext);
				builder.setIcon(R.drawable.logo);
				builder.setMessage(itemcontext.getResources().getString(R.string.member_mypublish_tips_del));
				builder.setPositiveButton(itemcontext.getResources().getString(R.string.base_confirm),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new Thread() {
									public void run() {
										Message message = new Message();
										try {
											Map<String, String> queryDic = Utils.getBaseParams(userentity);
											queryDic.put("productid", productid);
											JSONObject saveInfo = HttpUtils.post("https://app.service.example/index.php?c=product&a=user_product_del", queryDic);
											message.obj = saveInfo;
										} catch (Exception e) {
											e.printStackTrace();
										}
										savehandler.sendMessage(message);
									}
								}.start();
								// The row is dropped from the list as soon as the user confirms,
								// before the server replies. The position is the one captured at
								// bind time.
								GlideItemAdapter.this.remove(position);
							}
						});
				builder.setNegativeButton(itemcontext.getResources().getString(R.string.base_cancel),
						new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				});
				builder.create().show();
				// Runs as soon as the dialog is shown, not when the user picks a button.
				GlideItemAdapter.ItemDeleteReset();
			}
		});
        
        vhHolder.btn_product_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when itemcontext is not an
				// Activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putString("productid",productid);
				intent.putExtras(bundle);
				intent.setClass(itemcontext, ProductEditActivity.class);
				itemcontext.startActivity(intent);
				GlideItemAdapter.ItemDeleteReset();
			}
		});
        
        vhHolder.btn_product_qrcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putString("productid",productid);
				intent.putExtras(bundle);
				intent.setClass(itemcontext, ProductQRCodeActivity.class);
				itemcontext.startActivity(intent);
				GlideItemAdapter.ItemDeleteReset();
			}
		});
        return convertView;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter. The
	 * adapter must therefore be built on a looper thread, normally the UI thread, where the Toast
	 * may be shown.
	 */
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
        public void handleMessage(Message message) {  
        	String msgData = "删除失败！";
			try {
				// A null obj (the post failed) makes getString throw, which is caught, so the
				// fallback text is shown. A reply without a "message" key takes the same path.
				JSONObject jsonObj = (JSONObject) message.obj;
				msgData = jsonObj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			showInfo(msgData);
        }  
    };  
    
    @SuppressLint("HandlerLeak")
	Handler updownhandler = new Handler() {
        public void handleMessage(Message message) {  
        	String msgData = "操作失败！";
			try {
				JSONObject jsonObj = (JSONObject) message.obj;
				msgData = jsonObj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			showInfo(msgData);
			// Writes the new status as a String into the row at updownindex. The next getView then
			// parses it and redraws the toggle icon and title.
			GlideItemAdapter.this.update(updownindex,"status",String.valueOf(updownstatus));
        }  
    }; 
    
	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
	 * the last one.
	 */
	public void showInfo(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(itemcontext,text,Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Static, so it is shared by every instance of this adapter. Each button action calls
	 * ItemDeleteReset after its work.
	 */
	public static GlideListItem itemDelete = null;
	public static void ItemDeleteReset() {
		if (itemDelete != null) {
			itemDelete.reSet();
		}
	}
	
	class ViewHolder {
		 RoundImageView product_logo;
		 TextView product_title;
		 TextView product_money;
		 TextView product_servicetime;
		 TextView product_serviceaddress;
		 LinearLayout btn_product_qrcode;
		 LinearLayout btn_product_edit;
		 LinearLayout btn_product_updown;
		 ImageView img_product_updown;
		 LinearLayout btn_product_del;
	}

}
