/*
 * Boots the app's SDKs on process start and then polls a server every 30 seconds for order and
 * member counts, which it rebroadcasts to the UI. onCreate opens the city database, loads the
 * stored user, initialises SMS verification, JPush and JMessage, and then creates the timer and
 * schedules the poll. On each timer tick a worker thread calls getPushInfo for the network request
 * and hands the JSON to pushHandler, which runs on the main thread and sends an "action.updateUI"
 * broadcast. onCreate and getPushInfo share the userentity field, and it is reloaded on every
 * poll.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.sms.SMSSDK;

import com.dorneren.cityselecter.DBManager;
import com.dorneren.message.NotificationClickEventReceiver;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SkillApplication extends Application {
	
	public static final String DELETE_MODE = "deleteMode";
	public static final String MsgIDs = "msgIDs";

	public static final String TARGET_ID = "targetId";
	public static final String TARGET_APP_KEY = "targetAppKey";
	public static final String GROUP_ID = "groupId";
	public static final String IS_GROUP = "isGroup";
	public static final String NAME = "name";
	public static final String MEMBERS_COUNT = "membersCount";
	public static final String GROUP_NAME = "groupName";
	public static final String NICKNAME = "nickname";
	public static final String POSITION = "position";

	public static final int REFRESH_GROUP_NAME = 3000;
	public static final int REFRESH_GROUP_NUM = 3001;
	public static final int ON_GROUP_EVENT = 3004;

	public static Map<String, Long> map;
	public static final int PAGE_MESSAGE_COUNT = 18;
	
	public static final int REQUEST_CODE_TAKE_PHOTO = 4;
	public static final int REQUEST_CODE_SELECT_PICTURE = 6;
	public static final int RESULT_CODE_SELECT_PICTURE = 8;
	public static final int REQUEST_CODE_SELECT_ALBUM = 10;
	public static final int RESULT_CODE_SELECT_ALBUM = 11;
	public static final int REQUEST_CODE_BROWSER_PICTURE = 12;
	public static final int RESULT_CODE_BROWSER_PICTURE = 13;
	public static final int REQUEST_CODE_CHAT_DETAIL = 14;
	public static final int RESULT_CODE_CHAT_DETAIL = 15;
	public static final int REQUEST_CODE_FRIEND_INFO = 16;
	public static final int RESULT_CODE_FRIEND_INFO = 17;
	public static final int REQUEST_CODE_CROP_PICTURE = 18;
	public static final int REQUEST_CODE_ME_INFO = 19;
	public static final int RESULT_CODE_ME_INFO = 20;
	public static final int REQUEST_CODE_ALL_MEMBER = 21;
	public static final int RESULT_CODE_ALL_MEMBER = 22;
	
	public static final String DRAFT = "draft";
	public static final String STATUS = "status";
	
	//image source path
	public static final String PICTURE_DIR =
	        "sdcard/JChatDemo/pictures/";
	

	private static final String JCHAT_CONFIGS = "JChat_configs";
	/**
	 * Set from stored user data in onCreate and again on every poll, so it follows the latest
	 * saved user.
	 */
	public AppUserEntity userentity;
    @Override
    public void onCreate() {
        super.onCreate();
        DBManager dbHelper = new DBManager(this);
		dbHelper.openDatabase();
		
		//获取用户信息
		userentity = Utils.getAppUser(this);
		
		// 初始化短信验证模块
		SMSSDK.getInstance().initSdk(this);
		SMSSDK.getInstance().setIntervalTime(60000);//设置获取验证码的间隔，需要传入毫秒单位的数据，以下表示60秒

		//极光推送初始化
		JPushInterface.init(this);
		JPushInterface.setDebugMode(false);

		JMessageClient.init(getApplicationContext());
		JMessageClient.setDebugMode(false);
		//使用推送通知栏
		JMessageClient.setNotificationMode(1);

		new NotificationClickEventReceiver(getApplicationContext());
		
		// The timer has to exist before setTimerTask runs, because that method schedules directly
		// on this field.
		taskTimer=new Timer();
        setTimerTask();
    }
    
    /**
     * Builds the request from the base parameters plus the device details of the freshly loaded
     * user, then posts it synchronously, so it must run off the main thread, as the timer's worker
     * does. Any exception, such as a null user or a failed request, is printed and the method
     * returns null.
     */
    public JSONObject getPushInfo(){
    	JSONObject jsonobject = null;
    	try{
    		userentity = Utils.getAppUser(this);
    		Map<String, String> qspamap = Utils.getBaseParams(userentity);
    		//推送信息
    		qspamap.put("android_id", userentity.getDeviceId());
    		qspamap.put("android_version", userentity.getVersion());
    		qspamap.put("android_manufacturer",userentity.getManufacturer());
    		qspamap.put("android_model",userentity.getModel());
    		// Width and height are converted to text because the parameter map holds only strings.
    		qspamap.put("android_width",String.valueOf(userentity.getWidth()));
    		qspamap.put("android_height",String.valueOf(userentity.getHeight()));
    		//执行远程请求			
    		jsonobject =  HttpUtils.post("https://app.example/index.php?c=push",qspamap);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return jsonobject;
    }
    

	@SuppressLint("HandlerLeak")
	final Handler pushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try{
        		JSONObject jsonobject = (JSONObject) msg.obj;
            	// Only a response whose type is "success" triggers a broadcast. A null object from
            	// a failed poll, or a missing key, throws and is caught, so nothing is sent for
            	// that tick.
            	if(jsonobject.getString("type").equals("success")){
            		String ordercount = jsonobject.getString("ordercount");
            		String membercount = jsonobject.getString("membercount");
            		//更新当前界面信息
            		Intent localIntent = new Intent();
            		
            		localIntent.setAction("action.updateUI");
            		localIntent.putExtra("ordercount",ordercount);
            		localIntent.putExtra("membercount",membercount);
            		// This flag also lets the broadcast reach receivers in packages that are in
            		// the stopped state.
            		localIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            		sendBroadcast(localIntent);
            	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    };
    
    
    private Timer taskTimer;
    /****************定时器********************/
    private void setTimerTask(){
    	// The first run comes one second after start, then every 30 seconds after that. Each tick
    	// spawns a new thread so the blocking request does not hold the timer thread and delay
    	// later ticks.
    	taskTimer.schedule(new TimerTask(){
            public void run() {
                new Thread(){
                	public void run(){
                		try{
	                		Message msg = new Message();
	                		msg.obj = getPushInfo();
	                        pushHandler.sendMessage(msg);
                		}catch(Exception e){
                    		e.printStackTrace();
                    	}
                	}
                }.start();
            }
        }, 1000, 30*1000); 
    }
}
