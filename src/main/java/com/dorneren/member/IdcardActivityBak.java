/*
 * Shows a user's ID-card verification state and lets them upload a photo of the card. initialize
 * fetches the member details on a background thread, and handler picks one of four panels from
 * idcard_status. Tapping the image opens PhotoPickerActivity for one photo; onActivityResult
 * stores its path in idcardthumb and previews it. Submitting re-encodes that photo as a JPEG in
 * appfilecache and posts it on a background thread. savehandler then either shows the success
 * panel or shows the server's message.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.photopicker.PhotoPickerActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdcardActivityBak extends BaseActivity{
	private LinearLayout view_idcard_success,view_idcard_noverify,view_idcard_verify,view_idcard_upload;
	private Button btn_idcard_submit,btn_idcard_resubmit;
	/**
	 * Path of the picked photo; it stays empty until the picker returns, and submit refuses to run
	 * while it is empty.
	 */
	private String idcardthumb;
	/**
	 * Request code matched in onActivityResult to recognise the picker's answer.
	 */
	private static final int PICK_PHOTO = 1;
	private TextView head_title;
	private ImageView img_idcard;
	private Dialog progressDialog;
	
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_member_idcard);

		initialize(); //界面初始化
	}
	
	public void initialize() {  
		super.initialize();
		checklogin();
		// This dialog stays up until handler has processed the member details, and handler
		// dismisses it whatever the reply was.
		if(progressDialog == null){
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}else{
			progressDialog.show();
		}
    	
    	head_title = (TextView) findViewById(R.id.head_title);
    	head_title.setText(R.string.member_identification);
    	view_idcard_upload = (LinearLayout) findViewById(R.id.view_idcard_upload);
    	view_idcard_success = (LinearLayout) findViewById(R.id.view_idcard_success);
    	view_idcard_noverify = (LinearLayout) findViewById(R.id.view_idcard_noverify);
    	view_idcard_verify = (LinearLayout) findViewById(R.id.view_idcard_verify);
    	img_idcard = (ImageView) findViewById(R.id.img_idcard);
    	btn_idcard_submit = (Button) findViewById(R.id.btn_idcard_submit);
    	btn_idcard_resubmit = (Button) findViewById(R.id.btn_idcard_resubmit);
    	
    	// Asks the picker for at most one photo, with the camera option offered.
    	img_idcard.setOnClickListener(new Button.OnClickListener() {  
			public void onClick(View v) {
				Intent intent = new Intent(IdcardActivityBak.this, PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", true);
				intent.putExtra("select_mode", 0);
				intent.putExtra("max_num", 1);
				startActivityForResult(intent, PICK_PHOTO);
			}
		});
    	btn_idcard_submit.setOnClickListener(new Button.OnClickListener() {  
			public void onClick(View v) {
				if(Utils.isEmpty(idcardthumb)){
					Utils.showMessage(IdcardActivityBak.this,progressDialog,"请上传身份认证图片");
				}else{
					if(progressDialog == null){
		    			progressDialog = Utils.createLoadingDialog(IdcardActivityBak.this);
		    			progressDialog.show();
		    		}else{
		    			progressDialog.show();
		    		}
					new Thread() {
	                    public void run() {
	                        Message message = new Message();
	                        try {
	                        	Map<String,String> queryDic=Utils.getBaseParams(userentity);
	                        	
	                        	Map<String,File> files = new HashMap<String,File>();
	                        	// The photo is decoded again from its path, so the upload goes
	                        	// through the same halving for widths over 2000 as the preview.
	                        	Bitmap bitmap = createBitmap(idcardthumb);
	                        	// The recompressed copy goes to the app's folder: the picked photo stays as it was.
	                        	appfilecache.mkdirs();
	                        	File file = new File(appfilecache, "idcard.jpg");
	    			            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
	    			            // Quality 100 is the highest JPEG setting; size is reduced only by
	    			            // the earlier halving.
	    			            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	    			            bos.flush();
	    			            bos.close();
	                        	// The map key is the picked photo's path and the value is the
	                        	// re-encoded copy that is actually sent.
	                        	files.put(idcardthumb, file);
	                        	
	                            JSONObject saveInfo = HttpUtils.post("https://app.freshfruit.example/index.php?c=member&a=idcard",queryDic,files);
	                            message.obj = saveInfo;
	                        } 
	                        catch (Exception e) { e.printStackTrace(); }
	                        // Sent outside the try, so savehandler runs even when decoding,
	                        // writing or posting fails; obj is then null and the default failure
	                        // text is shown.
	                        savehandler.sendMessage(message);
	                    }
	                }.start();
				}
    		}
    	});
    	// Hides every status panel and shows the upload panel; idcardthumb is kept, so the earlier
    	// photo can be submitted again.
    	btn_idcard_resubmit.setOnClickListener(new Button.OnClickListener() {  
			public void onClick(View v) {
				view_idcard_success.setVisibility(View.GONE);
				view_idcard_noverify.setVisibility(View.GONE);
				view_idcard_verify.setVisibility(View.GONE);
				view_idcard_upload.setVisibility(View.VISIBLE);
			}
    	});
    	// getUserInfo returns null on failure; handler's catch absorbs that, and no status panel
    	// is made visible by this code.
    	new Thread() {
            public void run() {
                Message message = new Message();
                message.obj = getUserInfo();
                handler.sendMessage(message);
            }
        }.start();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
			try {
				// Only the first path in the picker's result list is used.
				ArrayList<String> result = data.getStringArrayListExtra("picker_result");
				if(result.size()>0 && !Utils.isEmpty(result.get(0))){
					LogUtils.d("thumb", result.get(0));
					idcardthumb = result.get(0);
					Bitmap bitmap = createBitmap(idcardthumb);
					// The path is stored before decoding, so it is kept even if no preview could
					// be made.
					if(bitmap != null) img_idcard.setImageBitmap(bitmap);
				}
        	} catch (Exception e) {e.printStackTrace();}
        	
		}
	}
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
        public void handleMessage(Message message) {
			try {
				JSONObject returnjson = (JSONObject)message.obj;
				JSONObject  userInfo = returnjson.getJSONObject("user");
				if(userInfo != null){
					// "1" shows the success panel, "2" noverify, "99" verify, and any other value
					// the upload panel; only the chosen panel's visibility is changed.
					String idcard_status = userInfo.getString("idcard_status");
					if(idcard_status.equals("1")){
						view_idcard_success.setVisibility(View.VISIBLE);
					}else if(idcard_status.equals("2")){
						view_idcard_noverify.setVisibility(View.VISIBLE);
					}else if(idcard_status.equals("99")){
						view_idcard_verify.setVisibility(View.VISIBLE);
					}else{
						view_idcard_upload.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
			// Nulled after dismissal so the next submit creates a new dialog.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss(); progressDialog = null;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		@Override
        public void handleMessage(Message message) {
			// Defaults used when the reply is null or lacks either field.
			String msgType = "error";
			String msgData = "上传失败！";
			try {
				JSONObject userInfo = (JSONObject)message.obj;
				msgType = userInfo.getString("type");
				msgData = userInfo.getString("message");
			} catch (Exception e) { e.printStackTrace(); }
			LogUtils.d("post.info", msgData);
			if(msgType.equals("error")){
				Utils.showMessage(IdcardActivityBak.this,progressDialog,msgData);
			}else{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				
				// On any type other than "error" the success panel replaces the other three.
				view_idcard_success.setVisibility(View.VISIBLE);
				view_idcard_noverify.setVisibility(View.GONE);
				view_idcard_verify.setVisibility(View.GONE);
				view_idcard_upload.setVisibility(View.GONE);
			}
			
		}
	};
	
	private Bitmap createBitmap(String thumbpath)  {
		Bitmap yourSelectedImage =null;
		if (thumbpath != null) {
			BitmapFactory.Options option = new BitmapFactory.Options();
        	// A sample size of 1 decodes at full resolution; any shrinking happens afterwards.
        	option.inSampleSize=1;
        	option.inJustDecodeBounds=false;
        	option.inPurgeable = true;   
        	option.inInputShareable = true;
        	option.inDither = false;
        	option.inPurgeable = true;  
        	
        	FileInputStream fs = null;
        	try {
        		fs = new FileInputStream(thumbpath);
        		Bitmap image = BitmapFactory.decodeFileDescriptor(fs.getFD(),null,option);
        		/*宽度超过2000时缩小一半*/
        		if(image.getWidth() > 2000){
        			Bitmap image2 =Utils.zoomBitmap(image,image.getWidth()/2,image.getHeight()/2);
        			image.recycle();
        			image = image2;
        		} 
        		yourSelectedImage = image;
    		} catch (IOException e) { e.printStackTrace(); }
        	finally{
    			// The stream is closed in every case, whether decoding worked or not.
    			if (fs != null){
    				try {fs.close();} 
    				catch (IOException e) { e.printStackTrace();}
    			}
    		}
		}
		return yourSelectedImage;
	}
	
	/**
	 * Runs on the calling thread and makes a network call, so it is only called from the
	 * background thread; any exception yields null.
	 */
	public JSONObject getUserInfo() {  
        JSONObject returnjson = null;
    	try { 
    		Map<String,String> queryDic=Utils.getBaseParams(userentity);
            returnjson = HttpUtils.post("https://app.freshfruit.example/index.php?c=member&a=detail",queryDic);
        }
    	catch (Exception e) { e.printStackTrace(); }
    	return returnjson;
    } 
}
