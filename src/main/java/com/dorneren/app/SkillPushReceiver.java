/*
 * Handles JPush broadcasts: it reports the registration ID to the server, logs received
 * notifications, and opens a screen when the user taps a notification. onReceive first scans the
 * extras for the JSON payload and copies its pushtype and content values into fields, then
 * branches on the intent action. The tap branch picks the target activity from pushtype and passes
 * content as its argument. printBundle only formats the extras for the debug log.
 */
package com.dorneren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorneren.member.MemberPointActivity;
import com.dorneren.member.NeedOrderViewActivity;
import com.dorneren.member.OrderViewActivity;
import com.dorneren.member.RedPacketActivity;
import com.dorneren.member.VerifyActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkillPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * These fields are set only when the payload contains the matching keys, so a payload without
	 * them leaves the earlier values in place.
	 */
	private String pushtype;
	private String pushcontent;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		LogUtils.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		//判断Bundle中有没有extra，只有含有extra的msg才是我们想要的
		Iterator it = bundle.keySet().iterator();   
		while (it.hasNext()) {   
		    String key = (String) it.next(); 
		    if(key.equals("cn.jpush.android.EXTRA")){
		    	if(bundle.getString("cn.jpush.android.EXTRA").isEmpty()){
					LogUtils.i(TAG, "This message has no Extra data");
					continue;
				}
		    	try {
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));

					Iterator<String> extraKeys = json.keys();

					while (extraKeys.hasNext()) {
						String myKey = extraKeys.next();

						if(myKey.equals("pushtype")){
							pushtype = json.optString(myKey);
						}else if(myKey.equals("content")){
							pushcontent = json.optString(myKey);
						}
					}
				} catch (JSONException e) {
					LogUtils.e(TAG, "Get message extra JSON error!");
				}
				break;
		    }
		}
		// Loaded before branching so the registration thread below can read it from the field.
		userentity = Utils.getAppUser(context);

		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			final String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			LogUtils.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			//send the Registration Id to your server...
			new Thread(){
				public void run(){
					try{
						Map<String, String> qspamap = Utils.getBaseParams(userentity);
						qspamap.put("jpushid", regId);
						HttpUtils.post("https://app.example/index.php?c=member&a=jpushid",qspamap);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			LogUtils.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			LogUtils.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			LogUtils.d(TAG, "[MyReceiver] 用户点击打开了通知");
			
			Intent i = null;

			// For example, the payload {"pushtype":"need","content":"42"} opens
			// NeedOrderViewActivity with orderid "42". A missing or unknown pushtype falls through
			// to MsgActivity with content as contentid. The extra's key name differs from screen
			// to screen.
			if("order".equals(pushtype)){//订单支持
				i = new Intent(context, OrderViewActivity.class);
				i.putExtra("order_id", pushcontent);
			}else if("redpacket".equals(pushtype)){//获得红包
				i = new Intent(context, RedPacketActivity.class);
			}else if("point".equals(pushtype)){//获得积分
				i = new Intent(context, MemberPointActivity.class);
			}else if("need".equals(pushtype)){//活动支持
				i = new Intent(context, NeedOrderViewActivity.class);
				i.putExtra("orderid", pushcontent);
			}else if("verify".equals(pushtype)){//认证
				i = new Intent(context, VerifyActivity.class);
			}else if("network".equals(pushtype)){//网络视图
				i = new Intent(context, NetworkActivity.class);
				i.putExtra("viewurl", pushcontent);
			}else{//默认跳转信息详情
				i = new Intent(context, MsgActivity.class);
				i.putExtra("contentid", pushcontent);
			}

			// NEW_TASK is required because the receiver's context is not an Activity. CLEAR_TOP
			// brings back an existing instance of the target by clearing the activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}
	private AppUserEntity userentity;

	/**
	 * Renders each extra by its known type: the notification ID as an int, the connection flag as
	 * a boolean, the payload as one line per JSON entry, and everything else as a string. An empty
	 * or malformed payload adds nothing.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}else if(key.equals("cn.jpush.android.EXTRA")){
				if (bundle.getString("cn.jpush.android.EXTRA").isEmpty()) {
					LogUtils.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					LogUtils.e(TAG, "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
